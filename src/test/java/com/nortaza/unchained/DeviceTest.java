/*
 * Checks the device facts the activity reports to the game: SDK level, screen size in landscape
 * order, diagonal, refresh rate, TV mode, uptime, multitouch, a hashed device id, installed
 * packages and controller input. Each case launches a fresh activity, changes the shadowed
 * platform state, then reads the answer back.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	@Test
	public void answersfollowthedevice() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		assertEquals(35, a.android());
		assertEquals(100, a.version());
		// Width must be the larger side and height the smaller, whatever the current orientation.
		assertEquals(Math.max(dm.widthPixels, dm.heightPixels), a.screenwidth());
		assertEquals(Math.min(dm.widthPixels, dm.heightPixels), a.screenheight());
		// The integer diagonal is the float one times ten, truncated: 5.47 inches gives 54.
		assertEquals((int) (a.screendiagonalf() * 10), a.screendiagonal());
		assertTrue(a.screendiagonalf() > 0);
		assertTrue(a.refreshrate() > 0);
		assertEquals(0, a.istv());
		assertEquals(2, a.init());
		assertEquals(0, a.sync());
		// Robolectric's shadowed clock does not advance between the two reads, so whole seconds of
		// elapsed realtime match exactly.
		assertEquals(SystemClock.elapsedRealtime() / 1000, a.uptime());
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
		// Flipping the feature flips the answer, so multitouch is read from the package manager on
		// every call.
		assertEquals(1, a.multitouch());
		shadowOf(a.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
		assertEquals(0, a.multitouch());
		a.rotation();
		assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
	}

	@Test
	public void tvinportrait() throws Exception {
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((UiModeManager) c.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		RuntimeEnvironment.setQualifiers("w400dp-h700dp-port");
		ArcticaNativeActivity a = Launcher.launch().get();
		assertEquals(1, a.istv());
		DisplayMetrics dm = a.getResources().getDisplayMetrics();
		assertTrue(dm.heightPixels > dm.widthPixels);
		// A television held in portrait still reports its larger side, here the height, as the
		// width.
		assertEquals(dm.heightPixels, a.screenwidth());
		assertEquals(dm.widthPixels, a.screenheight());
	}

	@Test
	public void deviceidhashestheandroidid() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "1f2e3d4c5b6a7980");
		// The id is read before it changes, and the second call sees the new value, so deviceid is
		// not cached. Its value is String.hashCode of the ANDROID_ID text.
		int first = a.deviceid();
		Settings.Secure.putString(a.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");
		assertEquals("1f2e3d4c5b6a7980".hashCode(), first);
		assertNotEquals(first, a.deviceid());
	}

	@Test
	public void packageinstalled() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		PackageInfo p = new PackageInfo();
		p.packageName = "com.example.other";
		shadowOf(a.getPackageManager()).installPackage(p);
		assertEquals(1, a.packageinstalled("com.example.other"));
		assertEquals(0, a.packageinstalled("com.example.missing"));
	}

	@Test
	public void controllermovesdpad() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(1f, a.dpadx(), 0);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(0f, a.dpadx(), 0);
		MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
		pc.setAxisValue(MotionEvent.AXIS_Y, -1f);
		MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
		// This is a one-pointer move from a joystick source with the Y axis at -1. dpady comes out
		// positive, so the activity reverses that axis's sign.
		MotionEvent m = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{pp}, new MotionEvent.PointerCoords[]{pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
		a.dispatchGenericMotionEvent(m);
		assertTrue(a.dpady() > 0);
		// The L1 shoulder button counts as a left press and drives dpadx to -1.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
		assertEquals(-1f, a.dpadx(), 0);
	}
}
