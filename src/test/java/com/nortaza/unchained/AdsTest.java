/*
 * Drives the activity's ad calls and checks the answers the native side reads back: a banner shown
 * in a popup window, an interstitial shown as a dialog, and ads held off after a crash inside the
 * ad library. Each case starts through Launcher.launch, which resets the activity's static ad
 * flag, so anything that survives a relaunch must come from saved preferences.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Ad callbacks are posted to the main looper, and this runs them before the next assertion
	 * reads state.
	 */
	private static void idle(){
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
	public void banner() throws Exception {
		ActivityController<ArcticaNativeActivity> ac = Launcher.launch();
		ArcticaNativeActivity a = ac.get();
		assertEquals(-1, a.getbannerheight());
		a.showbanner(1);
		idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		assertEquals(R.style.PopupAnimation, popup.getAnimationStyle());
		WindowManager.LayoutParams lp = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertEquals(Gravity.BOTTOM, lp.gravity & Gravity.VERTICAL_GRAVITY_MASK);
		// At xhdpi one dp is two pixels, so 64 here and 100 in portrait are 32 dp and 50 dp.
		assertEquals(64, a.getbannerheight());
		RuntimeEnvironment.setQualifiers("w360dp-h640dp-port-xhdpi");
		ac.configurationChange(new Configuration(a.getResources().getConfiguration()));
		assertEquals(100, a.getbannerheight());
		// Hiding answers 3 and closes that same popup, and after it both -1 and 1 answer -2.
		assertEquals(3, a.showbanner(0));
		assertFalse(popup.isShowing());
		assertEquals(-2, a.showbanner(-1));
		assertEquals(-2, a.showbanner(1));
	}

	@Test
	public void nobanneronatv() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		assertEquals(-2, Launcher.launch().get().showbanner(1));
	}

	@Test
	public void interstitial() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		assertEquals(0, a.displayad());
		a.initads();
		idle();
		assertEquals(2, a.getadstatus());
		assertEquals(1, a.displayad());
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		assertEquals(1, a.adshowing());
		ad.dismiss();
		idle();
		// Closing the dialog clears adshowing, and displayad has already loaded the next ad, so
		// the status is 2 again. displayadnoreload loads none, so after its dialog closes the
		// status drops to 0.
		assertEquals(0, a.adshowing());
		assertEquals(2, a.getadstatus());
		assertEquals(1, a.displayadnoreload());
		ShadowDialog.getLatestDialog().dismiss();
		idle();
		assertEquals(0, a.getadstatus());
		assertEquals(0, a.displayad());
	}

	@Test
	public void crashinadskeepsadsoff() throws Exception {
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Emptying the default handler first means the one called below can only be the activity's
		// own, and the finally block restores the runner's handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		try {
			ArcticaNativeActivity a = Launcher.launch().get();
			a.initads();
			idle();
			RuntimeException crash = new RuntimeException("renderer died");
			crash.setStackTrace(new StackTraceElement[]{new StackTraceElement("com.google.android.gms.ads.internal.Renderer", "draw", "Renderer.java", 7)});
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

			// Launcher.launch resets the static flag, so ads staying off here rests on the saved
			// performancetweak mark, which the crashed run never cleared.
			a = Launcher.launch().get();
			assertEquals(-2, a.showbanner(1));
			a.initads();
			idle();
			assertEquals(0, a.getadstatus());
			a.dispatch();
			assertNotNull(ShareTest.hit("action=disableadmob0"));

			long mark = a.getPreferences(Context.MODE_PRIVATE).getLong("performancetweak", 0);
			// Moving the mark 16 hours back is enough for banners to return (answer 2).
			a.getPreferences(Context.MODE_PRIVATE).edit().putLong("performancetweak", mark - 16 * 60 * 60 * 1000L).commit();
			a = Launcher.launch().get();
			assertEquals(2, a.showbanner(1));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
	}

	@Test
	public void pauseafteragoodloadclearsthemark() throws Exception {
		ActivityController<ArcticaNativeActivity> ac = Launcher.launch();
		ac.get().initads();
		idle();
		assertTrue(ac.get().getPreferences(Context.MODE_PRIVATE).getLong("performancetweak", 0) != 0);
		ac.pause();
		// A pause after a good load clears the mark to 0, so the next launch loads ads normally.
		assertEquals(0, ac.get().getPreferences(Context.MODE_PRIVATE).getLong("performancetweak", 0));
		ArcticaNativeActivity a = Launcher.launch().get();
		a.initads();
		idle();
		assertEquals(2, a.getadstatus());
	}
}
