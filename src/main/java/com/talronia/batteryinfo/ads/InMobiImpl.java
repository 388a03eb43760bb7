/*
 * Requests an InMobi banner and keeps it hidden in the ad layout until the request completes. On
 * failure it clears the layout and hands it to an AdmobImpl banner instead. The class is its own
 * delegate: the SDK calls back siteId, the two result callbacks and the targeting getters. Those
 * getters all return empty values (null, 0 or false), so no user data, location or test mode is
 * sent.
 */
package com.talronia.batteryinfo.ads;

import android.app.Activity;
import android.location.Location;
import android.view.View;
import android.widget.LinearLayout;

import com.inmobi.androidsdk.EducationType;
import com.inmobi.androidsdk.EthnicityType;
import com.inmobi.androidsdk.GenderType;
import com.inmobi.androidsdk.InMobiAdDelegate;
import com.inmobi.androidsdk.impl.InMobiAdView;

import java.util.Date;

public class InMobiImpl extends AbstractAds implements InMobiAdDelegate{

	public InMobiImpl(Activity activity, LinearLayout adLayout) {
		super(activity, adLayout);
	}

	@Override
	public void active() {
		InMobiAdView im=InMobiAdView.requestAdUnitWithDelegate(mActivity, this, mActivity, 9);

	    LinearLayout.LayoutParams adParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
	    
	    // The view stays hidden until adRequestCompleted makes it visible, so a failed request
	    // never shows an empty slot in the layout.
	    im.setVisibility(View.GONE);
		mAdLayout.addView(im,adParams);
		im.loadNewAd();
	}

	@Override
	public String siteId() {
		return "YOUR_INMOBI_SITE_ID";
	}

	@Override
	public void adRequestCompleted(InMobiAdView adView) {
		System.out.println("inmobi success!");
		adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void adRequestFailed(InMobiAdView adView) {
		System.out.println("inmobi fail!");
		// Removes the hidden InMobi view first, so the AdMob banner ends up as the only child of
		// the layout.
		mAdLayout.removeAllViews();
		new AdmobImpl(mActivity,mAdLayout).active();
	}

	@Override
	public int age() {
		return 0;
	}

	@Override
	public String areaCode() {
		return null;
	}

	@Override
	public Location currentLocation() {
		return null;
	}

	@Override
	public Date dateOfBirth() {
		return null;
	}

	@Override
	public EducationType education() {
		return null;
	}

	@Override
	public EthnicityType ethnicity() {
		return null;
	}

	@Override
	public GenderType gender() {
		return null;
	}

	@Override
	public int income() {
		return 0;
	}

	@Override
	public String interests() {
		return null;
	}

	@Override
	public boolean isLocationInquiryAllowed() {
		return false;
	}

	@Override
	public boolean isPublisherProvidingLocation() {
		return false;
	}

	@Override
	public String keywords() {
		return null;
	}

	@Override
	public String postalCode() {
		return null;
	}

	@Override
	public String searchString() {
		return null;
	}

	@Override
	public boolean testMode() {
		return false;
	}



}
