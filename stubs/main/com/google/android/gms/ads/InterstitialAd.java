// Stand-in for the ad service's interstitial: always has an ad; show opens a plain full-screen dialog whose dismissal closes the ad.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class InterstitialAd {
	private final Context context;
	private AdListener listener;
	private boolean loaded = false;

	public InterstitialAd(Context context){
		this.context = context;
	}

	public void setAdUnitId(String id){
	}

	public void setAdListener(AdListener l){
		listener = l;
	}

	/**
	 * Loads with no ad unit id set, where the real InterstitialAd throws IllegalStateException.
	 */
	public void loadAd(AdRequest request){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run(){
				loaded = true;
				if (listener != null){
					listener.onAdLoaded();
				}
			}
		});
	}

	public void show(){
		if (!loaded){
			return;
		}
		loaded = false;
		Dialog d = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		View v = new View(context);
		v.setBackgroundColor(Color.rgb(0, 120, 255));
		d.setContentView(v);
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog){
				if (listener != null){
					listener.onAdClosed();
				}
			}
		});
		// Never calls onAdOpened, unlike the real ad.
		d.show();
	}
}
