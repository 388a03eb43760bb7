/*
 * Stand-in for the AdMob SDK's banner view. There is no ad server here: it is an empty banner
 * area, and loading an ad shows nothing.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdView extends LinearLayout {

	public AdView(Activity activity, AdSize adSize, String publisherId) {
		super(activity);
	}

	public void loadAd(AdRequest request) {
	}
}
