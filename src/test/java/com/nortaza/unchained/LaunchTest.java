/*
 * Launches the activity from the manifest's launcher intent as the system would, and checks the
 * exact system UI flags set on its content view. It then runs the activity through pause, stop and
 * destroy and checks that it ends destroyed.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchesfromlauncherintent() throws Exception {
		ActivityController<ArcticaNativeActivity> ac = Launcher.launch();
		ArcticaNativeActivity a = ac.get();
		View content = a.getWindow().getDecorView().findViewById(android.R.id.content);
		assertEquals(0x1706, content.getSystemUiVisibility());
		ac.pause().stop().destroy();
		assertTrue(a.isDestroyed());
	}
}
