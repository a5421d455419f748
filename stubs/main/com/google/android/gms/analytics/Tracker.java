// Stand-in for the analytics tracker: send queues the hit's fields with the tracker id.
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
	private final GoogleAnalytics analytics;
	private final String trackingId;

	Tracker(GoogleAnalytics analytics, String trackingId){
		this.analytics = analytics;
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params){
		TreeMap<String, String> hit = new TreeMap<String, String>(params);
		// Real trackers store the tracking id under &tid.
		hit.put("tid", trackingId);
		synchronized (analytics.hits){
			analytics.hits.add(hit);
		}
	}
}
