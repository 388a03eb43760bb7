/*
 * Shows a standard AdMob banner stretched across the shared ad layout; InMobiImpl falls back to
 * this class when its own request fails.
 */
package com.talronia.batteryinfo.ads;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdmobImpl extends AbstractAds{

	public AdmobImpl(Activity activity, LinearLayout adLayout) {
		super(activity, adLayout);
	}

	@Override
	public void active() {
		AdView adView = new AdView(mActivity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
		LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// Full width and content height; the request carries no targeting data.
		mAdLayout.addView(adView,adParams);
		AdRequest request = new AdRequest();
		adView.loadAd(request);

	}

}
