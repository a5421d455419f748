/*
 * Checks leaderboard and achievement calls with and without Google Play services installed. What
 * the activity submits is read from its log lines tagged Games, and what it opens is read from the
 * activities it starts.
 */
package com.nortaza.unchained;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScoresTest {
	private static List<String> games(){
		List<String> l = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("Games")){
			l.add(i.msg);
		}
		return l;
	}

	@Test
	public void leaderboardsandachievements() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		PackageInfo p = new PackageInfo();
		p.packageName = "com.google.android.gms";
		// Installing the Play services package is what lets initglobalscores report ready.
		shadowOf(a.getPackageManager()).installPackage(p);
		a.initglobalscores();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, a.globalscoresready());

		a.reportscore("level1", 4321);
		a.loadscore("level1", 77);
		shadowOf(Looper.getMainLooper()).idle();
		long[] got = new long[8];
		int n = a.getscores(got);
		boolean found = false;
		// Results come as pairs, the number passed to loadscore and then the score. A second read
		// returns 0 because the results are consumed.
		for (int i = 0; i < n; i += 2){
			found |= got[i] == 77 && got[i + 1] == 4321;
		}
		assertTrue(found);
		assertEquals(0, a.getscores(got));

		a.reportcurrency("level1", 3);
		a.reporttime("level1", 5);
		a.reportscore("nosuchboard", 9);
		a.unlockachievement("level1");
		// Currency 3 is sent as 30000 and time 5 as 50, and a board name with no id submits
		// nothing. level1 maps to the placeholder id for both leaderboards and achievements.
		assertEquals(List.of("submit LEADERBOARD_ID_PLACEHOLDER 4321", "submit LEADERBOARD_ID_PLACEHOLDER 30000", "submit LEADERBOARD_ID_PLACEHOLDER 50", "unlock LEADERBOARD_ID_PLACEHOLDER"), games());

		a.displayboard("level1");
		ShadowActivity.IntentForResult board = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(351, board.requestCode);
		assertEquals("LEADERBOARD_ID_PLACEHOLDER", board.intent.getStringExtra("leaderboard"));
		a.displayboard("");
		Intent all = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", all.getAction());

		// This result code on request 351 drops readiness to 0.
		a.onActivityResult(351, 10001, null);
		assertEquals(0, a.globalscoresready());
	}

	@Test
	public void withoutplayservices() throws Exception {
		ArcticaNativeActivity a = Launcher.launch().get();
		a.initglobalscores();
		shadowOf(Looper.getMainLooper()).idle();
		a.displayboard("level1");
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		// Without Play services, the board request shows a dialog.
		assertTrue(d.isShowing());
		assertEquals(0, a.globalscoresready());
	}
}
