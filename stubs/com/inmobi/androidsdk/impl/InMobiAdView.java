/*
 * Stand-in for the InMobi ad SDK's banner view. There is no ad server to reach here, so every
 * request reports failure to its delegate.
 */
package com.inmobi.androidsdk.impl;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

import com.inmobi.androidsdk.InMobiAdDelegate;

public class InMobiAdView extends LinearLayout {
	private final InMobiAdDelegate delegate;

	private InMobiAdView(Context context, InMobiAdDelegate delegate) {
		super(context);
		this.delegate = delegate;
	}

	public static InMobiAdView requestAdUnitWithDelegate(Context context,
			InMobiAdDelegate delegate, Activity activity, int adUnit) {
		return new InMobiAdView(context, delegate);
	}

	public void loadNewAd() {
		delegate.adRequestFailed(this);
	}
}
