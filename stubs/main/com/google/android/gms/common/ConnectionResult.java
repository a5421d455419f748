// Stand-in for Play services' connection result.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	/**
	 * Unlike Play services, this stub has no getErrorCode or isSuccess to read this code.
	 */
	private final int code;
	private final PendingIntent resolution;

	public ConnectionResult(int code, PendingIntent resolution){
		this.code = code;
		this.resolution = resolution;
	}

	public boolean hasResolution(){
		return resolution != null;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		if (resolution != null){
			activity.startIntentSenderForResult(resolution.getIntentSender(), requestCode, null, 0, 0, 0);
		}
	}
}
