// Stand-in for Unity Ads' listener: the callbacks the game overrides; Unity ads are off in the game.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
	void onHide();
	void onShow();
	void onVideoStarted();
	void onVideoCompleted(String itemKey, boolean skipped);
	void onFetchCompleted();
	void onFetchFailed();
}
