// Stand-in for the ad service's listener: the callbacks the game overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded(){
	}

	public void onAdClosed(){
	}

	public void onAdFailedToLoad(int errorCode){
	}

	public void onAdLeftApplication(){
	}
}
