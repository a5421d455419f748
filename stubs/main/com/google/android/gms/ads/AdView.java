// Stand-in for the ad service's banner: a plain solid-coloured view that always has an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context){
		super(context);
		setBackgroundColor(Color.rgb(255, 160, 0));
	}

	public void setAdSize(AdSize size){
	}

	public void setAdUnitId(String id){
	}

	public void setAdListener(AdListener l){
		listener = l;
	}

	/**
	 * Succeeds without an ad size or unit id set; the real AdView throws IllegalStateException in
	 * that case.
	 */
	public void loadAd(AdRequest request){
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run(){
				if (listener != null){
					listener.onAdLoaded();
				}
			}
		});
	}

	public void pause(){
	}

	public void resume(){
	}

	public void destroy(){
		listener = null;
	}
}
