// Stand-in for the Play games achievements: unlocked ids kept for the process.
package com.google.android.gms.games.achievement;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashSet;

public class Achievements {
	private final HashSet<String> unlocked = new HashSet<String>();

	/**
	 * The real call throws unless the client is connected.
	 */
	public synchronized void unlock(GoogleApiClient client, String id){
		Log.i("Games", "unlock " + id);
		unlocked.add(id);
	}
}
