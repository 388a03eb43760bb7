/*
 * Stand-in for the Guohe ad SDK's banner view. There is no ad server here: it is an empty banner
 * area that shows nothing.
 */
package com.guohead.sdk;

import android.content.Context;
import android.widget.LinearLayout;

public class GuoheAdLayout extends LinearLayout {

	public GuoheAdLayout(Context context) {
		super(context);
	}
}
