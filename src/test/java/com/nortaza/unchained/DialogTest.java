/*
 * Opens the activity's three dialogs, presses their buttons as a user would, and checks the value
 * each leaves for the game to poll: entered text, a chosen list row or a message box answer.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogTest {
	/**
	 * Idling after the click lets the dialog's posted handlers record the answer before it is
	 * read. Returns the dialog it pressed.
	 */
	private static AlertDialog click(int button){
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return d;
	}

	@Test
	public void inputbox() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.inputbox("Player", "Name");
		EditText input = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Player", input.getText().toString());
		input.setText("Nortaza");
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Nortaza", a.inputtext());
		a.inputbox("Player", "Name");
		click(AlertDialog.BUTTON_NEGATIVE);
		// The negative button leaves an empty string, not the prefilled text.
		assertEquals("", a.inputtext());
	}

	@Test
	public void listbox() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		String[] list = {"one", "two", "three"};
		assertEquals(Integer.MIN_VALUE, a.listselection());
		a.listbox(list, 0, "Load");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		click(AlertDialog.BUTTON_POSITIVE);
		// Row index 2 reads back as 3, so list answers count from one. The neutral button gives
		// -2, a cancel gives 0, and Integer.MIN_VALUE means nothing has been chosen yet.
		assertEquals(3, a.listselection());
		a.listbox(list, 1, "Load");
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(-2, a.listselection());
		a.listbox(list, 1, "Load");
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.listselection());
	}

	@Test
	public void messagebox() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.messagebox("Quit?", "Game", "Yes", "No", "Later");
		// While the box is still open the answer reads -1.
		assertEquals(-1, a.inmessagebox());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, a.inmessagebox());
		a.messagebox("Quit?", "Game", "Yes", "No", "Later");
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(2, a.inmessagebox());
		a.messagebox("Saved", "Game", "OK", "", null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// An empty negative label hides that button.
		assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
		d.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, a.inmessagebox());
	}
}
