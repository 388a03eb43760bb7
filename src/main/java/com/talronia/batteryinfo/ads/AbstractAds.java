/*
 * Base for banner ad providers: keeps the activity and the layout that each subclass fills when
 * active() is called.
 */
package com.talronia.batteryinfo.ads;

import android.app.Activity;
import android.widget.LinearLayout;

public abstract class AbstractAds {
	protected Activity mActivity;
	protected LinearLayout mAdLayout;
	public AbstractAds(Activity activity,LinearLayout adLayout){
		mActivity=activity;
		mAdLayout=adLayout;
	}
	/**
	 * 激活广告
	 */
	public abstract void active();
	
	
}
