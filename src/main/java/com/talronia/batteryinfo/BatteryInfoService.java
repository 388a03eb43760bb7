/*
 * Starts as an unbound service which, on each start request, calls
 * CustomedBackground.deleteNomediaFile and then registers one BatteryInfoReceiver for
 * battery-changed broadcasts, unregistering it on destroy.
 */
package com.talronia.batteryinfo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

public class BatteryInfoService extends Service {

	/**
	 * The fully qualified class name, also reused as the log tag.
	 */
	public static final String ACTION = BatteryInfoService.class.getName();

	private static final String TAG = ACTION;

	private BatteryInfoReceiver receiver;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind, so the service runs only through start
		// requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		CustomedBackground.deleteNomediaFile();
		Log.d(TAG, "start service");
		register(this);
	}

	@Override
	public void onDestroy() {
		// Undoes the registration made in register.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	private void register(Context context) {
		// onStart runs for every start request; register the receiver only once
		if (this.receiver != null) {
			return;
		}
		this.receiver = new BatteryInfoReceiver();
		context.registerReceiver(receiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
	}
}
