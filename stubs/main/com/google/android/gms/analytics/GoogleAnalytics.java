// Stand-in for the analytics service: one instance a process; hits are queued and dispatchLocalHits writes them to the log.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	final ArrayList<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public static synchronized GoogleAnalytics getInstance(Context context){
		if (instance == null){
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId){
		return new Tracker(this, trackingId);
	}

	public void dispatchLocalHits(){
		synchronized (hits){
			for (Map<String, String> hit : hits){
				Log.i("GoogleAnalytics", "hit " + hit);
			}
			hits.clear();
		}
	}
}
