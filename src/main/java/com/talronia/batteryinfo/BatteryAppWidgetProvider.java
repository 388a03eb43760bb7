/*
 * Home-screen widget provider: enabling starts the battery service, and every update request
 * redraws all widgets through BatteryInfoReceiver.
 */
package com.talronia.batteryinfo;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

public class BatteryAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		// Runs when the first instance of the widget is placed.
		context.startService(new Intent(context, BatteryInfoService.class));
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		BatteryInfoReceiver.updateWidgets(context);
	}

}
