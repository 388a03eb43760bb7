/*
 * Stand-in for the Guohe ad SDK's manager. There is no ad server here: finish only logs that the
 * activity's ads were finished.
 */
package com.guohead.sdk;

import android.app.Activity;
import android.util.Log;

public class GuoheAdManager {

	public static void finish(Activity activity) {
		Log.d("GuoheAdManager", "finish " + activity.getClass().getName());
	}
}
