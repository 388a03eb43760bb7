/*
 * Stand-in for the InMobi ad SDK's delegate: the callbacks that the app's InMobiImpl answers.
 */
package com.inmobi.androidsdk;

import android.location.Location;

import com.inmobi.androidsdk.impl.InMobiAdView;

import java.util.Date;

public interface InMobiAdDelegate {
	String siteId();

	void adRequestCompleted(InMobiAdView adView);

	void adRequestFailed(InMobiAdView adView);

	int age();

	String areaCode();

	Location currentLocation();

	Date dateOfBirth();

	EducationType education();

	EthnicityType ethnicity();

	GenderType gender();

	int income();

	String interests();

	boolean isLocationInquiryAllowed();

	boolean isPublisherProvidingLocation();

	String keywords();

	String postalCode();

	String searchString();

	boolean testMode();
}
