// Stand-in for Play services' availability check: available when the package com.google.android.gms is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context){
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
			return ConnectionResult.SUCCESS;
		} catch (Exception e){
			return ConnectionResult.SERVICE_MISSING;
		}
	}

	public static boolean isUserRecoverableError(int error){
		// Only SERVICE_MISSING counts here; the real check also treats update-required and
		// disabled as recoverable.
		return error == ConnectionResult.SERVICE_MISSING;
	}

	public static Dialog getErrorDialog(int error, Activity activity, int requestCode){
		return new AlertDialog.Builder(activity).setTitle("Google Play services").setMessage("Google Play services is missing on this device.").setPositiveButton("OK", null).create();
	}
}
