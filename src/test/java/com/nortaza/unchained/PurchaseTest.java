/*
 * Runs the purchase flow against a local billing binder that answers the store's bind intent.
 * Checks prices, the confirmation and result dialogs, the purchasing flag and restored purchases.
 * Dialog text is read back as title and message joined by a colon, and each button press idles the
 * main looper so the click handlers have run.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.zip.CRC32;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String dialog(){
		ShadowAlertDialog d = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return d.getTitle() + ": " + d.getMessage();
	}

	private static void click(int button){
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	// The device's store answers the billing bind intent; the test's own calls fill its catalogue and mark owned items.
	private static ArcticaNativeActivity launchwithstore(String owned) throws Exception {
		BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
		store.addproduct("adfree", "$1.99", 1990000, "USD");
		store.addproduct("practice", "$0.99", 990000, "USD");
		if (owned != null){
			store.own(owned);
		}
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// bindService with an intent equal to this one connects to the in-memory store. Without
		// it, as in nostore, no store is found.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "BillingService"), store);
		ArcticaNativeActivity a = Launcher.launch().get();
		a.initpurchase();
		// Store setup finishes on other threads, so the loop alternates idling with short sleeps.
		// It gives up after 2000 rounds, about ten seconds of sleep.
		for (int i = 0; i < 2000 && a.purchaseready() == 0; i++){
			idle();
			Thread.sleep(5);
		}
		return a;
	}

	@Test
	public void purchase() throws Exception {
		ArcticaNativeActivity a = launchwithstore(null);
		assertEquals(1, a.purchaseready());
		// The game names items by title: Ad-Free Upgrade matches the store's adfree product, and
		// Gold Pack matches nothing.
		assertEquals(1, a.purchaseitemready("Ad-Free Upgrade"));
		assertEquals(0, a.purchaseitemready("Gold Pack"));
		// 1990000 micros is 1.99, shown after the ISO currency code.
		assertEquals("USD 1.99", a.getisoprice("Ad-Free Upgrade"));

		assertEquals(-1, a.purchase("Remove ads", "Ad-Free Upgrade"));
		assertEquals("Purchase: Remove ads for $1.99?", dialog());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1001, shadowOf(a).getLastIntentSenderRequest().requestCode);
		// Request code 1001 with RESPONSE_CODE 0 on RESULT_OK marks the item as purchasing. Code 1
		// shows the cancel reason, and a null data intent gives Unknown error.
		a.onActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		assertEquals(1, a.purchasing());

		a.purchase("Remove ads", "Ad-Free Upgrade");
		click(AlertDialog.BUTTON_POSITIVE);
		a.onActivityResult(1001, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		assertEquals("Purchase cancelled: Cancelled by user", dialog());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, a.purchasing());

		a.purchase("Remove ads", "Ad-Free Upgrade");
		click(AlertDialog.BUTTON_POSITIVE);
		a.onActivityResult(1001, Activity.RESULT_CANCELED, null);
		assertEquals("Purchase cancelled: Unknown error", dialog());

		assertEquals(0, a.restorepurchases(new int[4]));
		assertEquals("Restore failed: No previous purchases found", dialog());
	}

	@Test
	public void owneditem() throws Exception {
		ArcticaNativeActivity a = launchwithstore("adfree");
		a.purchase("Remove ads", "Ad-Free Upgrade");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Item already purchased: Click OK to download it for free", dialog());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, a.purchasing());

		int[] hashes = new int[4];
		assertEquals(1, a.restorepurchases(hashes));
		CRC32 crc = new CRC32();
		crc.update(new byte[]{-1, -1, -1, -1});
		crc.update("Ad-Free Upgrade".getBytes());
		// Each restored title is hashed as CRC32 over four 0xFF bytes and then the title,
		// bit-inverted, and written in order. Unused slots stay 0, and the return value counts the
		// titles found.
		assertArrayEquals(new int[]{~(int) crc.getValue(), 0, 0, 0}, hashes);
		assertEquals("Restored purchases: Ad-Free Upgrade", dialog());
	}

	@Test
	public void nostore() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.purchase("Remove ads", "Ad-Free Upgrade");
		assertEquals("Store unavailable: Check your internet connection", dialog());
		// Dismissing first proves the restore call opens a new dialog of its own rather than
		// leaving the old one showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(0, a.restorepurchases(new int[4]));
		assertEquals("Store unavailable: Check your internet connection", dialog());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
