// Stand-in for the Play services sign-in client: connects when Play services are installed, else fails with SERVICE_MISSING.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private final Context context;
	private final ConnectionCallbacks callbacks;
	private final OnConnectionFailedListener failed;
	private volatile boolean connected = false;

	GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed){
		this.context = context;
		this.callbacks = callbacks;
		this.failed = failed;
	}

	/**
	 * Connects whenever the package is installed; the real client asks for sign-in first and can
	 * fail with SIGN_IN_REQUIRED.
	 */
	public void connect(){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run(){
				int error = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
				if (error == ConnectionResult.SUCCESS){
					connected = true;
					callbacks.onConnected(null);
				} else {
					connected = false;
					failed.onConnectionFailed(new ConnectionResult(error, null));
				}
			}
		});
	}

	public void disconnect(){
		connected = false;
	}

	public boolean isConnected(){
		return connected;
	}

	public static class Builder {
		private final Context context;
		private final ConnectionCallbacks callbacks;
		private final OnConnectionFailedListener failed;

		public Builder(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failed){
			this.context = context;
			this.callbacks = callbacks;
			this.failed = failed;
		}

		public Builder addApi(Api api){
			return this;
		}

		public Builder addScope(Scope scope){
			return this;
		}

		/**
		 * Builds even with no addApi call, which the real builder rejects.
		 */
		public GoogleApiClient build(){
			return new GoogleApiClient(context, callbacks, failed);
		}
	}
}
