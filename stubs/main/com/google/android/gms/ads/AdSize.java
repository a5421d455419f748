// Stand-in for the ad service's sizes: the smart banner is the screen's width and 32, 50 or 90 dp high.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	public int getWidthInPixels(Context context){
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public int getHeightInPixels(Context context){
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float h = dm.heightPixels / dm.density;
		int dp = h <= 400 ? 32 : h <= 720 ? 50 : 90;
		return (int) (dp * dm.density + 0.5f);
	}
}
