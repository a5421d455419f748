/*
 * Every other case uses launch to start the activity. It clears static state by reflection, loads
 * the activity class named in the intent's component, and drives that activity through the full
 * start sequence. start is a smoke run that prints a few device answers.
 */
package com.nortaza.unchained;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// Starts the game as Android does: the manifest's launcher intent, then create, start, resume and focus.
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	// Each launch is a new process: the static caches start empty.
	static void newprocess() throws Exception {
		// FileProvider keeps a static map of path rules per authority, and clearing it makes the
		// next launch read its provider setup again.
		Field f = FileProvider.class.getDeclaredField("sCache");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
		f = ArcticaNativeActivity.class.getDeclaredField("disableadmob");
		f.setAccessible(true);
		// The activity's static ad flag goes back to -1, so one case's ad state cannot leak into
		// the next launch.
		f.setInt(null, -1);
	}

	@SuppressWarnings("unchecked")
	static ActivityController<ArcticaNativeActivity> launch(Intent i) throws Exception {
		newprocess();
		// The intent must name a component. ShareTest makes its view intents explicit first, and a
		// null launcher intent fails here.
		Class<ArcticaNativeActivity> c = (Class<ArcticaNativeActivity>) Class.forName(i.getComponent().getClassName());
		ActivityController<ArcticaNativeActivity> ac = Robolectric.buildActivity(c, i);
		return ac.create().start().resume().visible().windowFocusChanged(true);
	}

	static Intent launcherintent(){
		Context c = RuntimeEnvironment.getApplication();
		return c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
	}

	static ActivityController<ArcticaNativeActivity> launch() throws Exception {
		return launch(launcherintent());
	}

	@Test
	public void start() throws Exception {
		ArcticaNativeActivity a = launch().get();
		System.out.println("screenwidth " + a.screenwidth());
		System.out.println("screenheight " + a.screenheight());
		System.out.println("istv " + a.istv());
		System.out.println("hasdpad " + a.hasdpad());
		System.out.println("version " + a.version());
		System.out.println("android " + a.android());
	}
}
