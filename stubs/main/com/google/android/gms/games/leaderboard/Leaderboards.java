// Stand-in for the Play games leaderboards: the player's best score per board id, kept for the process.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;

public class Leaderboards {
	public interface LoadPlayerScoreResult {
		Status getStatus();
		LeaderboardScore getScore();
	}

	private final HashMap<String, Long> best = new HashMap<String, Long>();

	public Intent getAllLeaderboardsIntent(GoogleApiClient client){
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String id){
		return new Intent("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES").putExtra("leaderboard", id);
	}

	/**
	 * Records the score without a connected client; the real call throws IllegalStateException
	 * when it is not connected.
	 */
	public synchronized void submitScore(GoogleApiClient client, String id, long score){
		Log.i("Games", "submit " + id + " " + score);
		Long b = best.get(id);
		if (b == null || score > b){
			best.put(id, score);
		}
	}

	public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String id, int span, int collection){
		final Status status = new Status(client.isConnected() ? 0 : 4);
		Long b = best.get(id);
		final LeaderboardScore score = b == null || !client.isConnected() ? null : new LeaderboardScore(b);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			public Status getStatus(){
				return status;
			}

			public LeaderboardScore getScore(){
				return score;
			}
		});
	}
}
