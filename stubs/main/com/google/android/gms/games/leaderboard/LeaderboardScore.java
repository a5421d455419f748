// Stand-in for a player's leaderboard score.
package com.google.android.gms.games.leaderboard;

public class LeaderboardScore {
	private final long raw;

	LeaderboardScore(long raw){
		this.raw = raw;
	}

	public long getRawScore(){
		return raw;
	}
}
