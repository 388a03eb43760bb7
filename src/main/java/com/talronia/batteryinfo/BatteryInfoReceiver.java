/*
 * Records battery readings from battery-change broadcasts and, when the level changes, refreshes
 * the status-bar notification and the home-screen widget. On boot-completed it starts
 * BatteryInfoService instead. Each reading goes through IOUtil under a Battery file key, and the
 * capacity is then read back through Battery.getCapacity. When the level moves and at least five
 * seconds have passed since the last sample, the elapsed time and the percent change are stored as
 * drain or charge figures. The fields oldCapacity and lastTime carry that sample between
 * broadcasts only while the same receiver instance is reused.
 */
package com.talronia.batteryinfo;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.BatteryManager;
import android.view.View;
import android.widget.RemoteViews;

import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;

public class BatteryInfoReceiver extends BroadcastReceiver {
	/**
	 * The value -1 means no level has been seen yet, so the first change only sets the baseline
	 * and records no rate.
	 */
	private int oldCapacity = -1;
	/**
	 * Starts at 0, so the first comparison against MIN_RESPONSE_TIME always passes.
	 */
	private long lastTime;
	/**
	 * In milliseconds, compared with System.currentTimeMillis differences.
	 */
	private static final long MIN_RESPONSE_TIME = 5000;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Runs on every broadcast and also creates the external skin directory if it is absent.
		CustomedBackground.deleteNomediaFile();
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			IOUtil.set(context, Battery.TEMPERATURE_FILE, intent.getIntExtra(
					BatteryManager.EXTRA_TEMPERATURE, 0));
			IOUtil.set(context, Battery.VOLTAGE_FILE, intent.getIntExtra(
					BatteryManager.EXTRA_VOLTAGE, 0));
			IOUtil.setInt(context, Battery.HEALTH_FILE, intent.getIntExtra(
					BatteryManager.EXTRA_HEALTH, 0));
			IOUtil.set(context, Battery.CAPACITY_FILE,
					intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0));
			int newCapacity = Battery.getCapacity(context);
			// Temperature or voltage changes alone never refresh the notification or widget; only
			// a level change does.
			if (oldCapacity != newCapacity) {
				if (AppSettings.isNotifyInStatusBar(context)) {
					notify(context, newCapacity);
				}
				updateWidgets(context);
				long now = System.currentTimeMillis();
				// Charge/discharge speed is only sampled when enough time has passed
				if (now - lastTime >= MIN_RESPONSE_TIME) {
					IOUtil.set(context, Battery.STARTTIME_FILE, now);
					if (oldCapacity != -1) {
						// Example: the level goes from 80 to 78 after 60000 ms, so the remain
						// speed is 60000 and the remain interval is 2. The else branch only sees
						// increases, because the two levels differ here.
						if (oldCapacity > newCapacity) {
							IOUtil.set(context, Battery.REMAIN_SPEED_FILE, now - lastTime);
							IOUtil.set(context, Battery.REMAIN_INV_FILE, oldCapacity - newCapacity);
						} else {
							IOUtil.set(context, Battery.TODO_SPEED_FILE, now - lastTime);
							IOUtil.set(context, Battery.TODO_INV_FILE, newCapacity - oldCapacity);
						}
					}
					// If the change came within five seconds, the baseline is kept. The next
					// broadcast at the same level then still differs and repeats the UI refresh.
					oldCapacity = newCapacity;
					lastTime = now;
				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			context.startService(new Intent(context, BatteryInfoService.class));
		}
	}

	public static void notify(Context context, int newCapacity) {
		// Looks up a drawable named by the level, for example notification42; getIdentifier
		// returns 0 when no such drawable exists.
		int id = context.getResources().getIdentifier(
				"notification" + newCapacity, "drawable",
				context.getPackageName());
		Notification notification = new Notification(id, "",
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.flags |= Notification.FLAG_NO_CLEAR;
		int layout_id, icon_id, progress_id;
		// Picks the layout by band: 3 uses the _5 views, 12 the _15 views, 29 the _30 views, and
		// 30 or above the _100 views.
		if (newCapacity < 5) {
			layout_id = R.layout.notification_5;
			icon_id = R.id.notification_icon_5;
			progress_id = R.id.notification_bar_5;
		} else if (newCapacity < 15) {
			layout_id = R.layout.notification_15;
			icon_id = R.id.notification_icon_15;
			progress_id = R.id.notification_bar_15;
		} else if (newCapacity < 30) {
			layout_id = R.layout.notification_30;
			icon_id = R.id.notification_icon_30;
			progress_id = R.id.notification_bar_30;
		} else {
			layout_id = R.layout.notification_100;
			icon_id = R.id.notification_icon_100;
			progress_id = R.id.notification_bar_100;
		}
		RemoteViews view = new RemoteViews(context.getPackageName(), layout_id);
		view.setImageViewResource(icon_id, id);
		view.setProgressBar(progress_id, 100, newCapacity, false);
		notification.contentView = view;
		Intent intent = new Intent(context, BatteryInfo.class);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		notification.contentIntent = pending;
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id, so each call replaces the same ongoing notification rather than adding
		// another.
		nm.notify(R.string.app_id, notification);
	}

	public static void updateWidgets(Context context) {
		RemoteViews view;
		// The two layouts use different view ids for the word label, so visibility must be set on
		// the one matching the chosen layout.
		if (AppSettings.isShowWidgetTextBackground(context)) {
			view = new RemoteViews(context.getPackageName(), R.layout.widget);
			if (AppSettings.isShowWidgetWords(context)) {
				view.setViewVisibility(R.id.widget_words, View.VISIBLE);
			} else {
				view.setViewVisibility(R.id.widget_words, View.GONE);
			}
		} else {
			view = new RemoteViews(context.getPackageName(),
					R.layout.widget_nobackground);
			if (AppSettings.isShowWidgetWords(context)) {
				view.setViewVisibility(R.id.widget_words_nobackground,
						View.VISIBLE);
			} else {
				view.setViewVisibility(R.id.widget_words_nobackground,
						View.GONE);
			}
		}
		int capacity = Battery.getCapacity(context);
		// A custom skin is drawn at runtime from the saved picture; otherwise a packaged drawable
		// is chosen by level.
		if (AppSettings.isUseCustomedSkin(context)) {
			Bitmap icon = CustomedBackground.createBatteryBitmap(context,
					AppSettings.getCustomedPath(context), capacity);
			view.setImageViewBitmap(R.id.widget_battery, icon);
		} else {
			int icon = getBatteryImageId(context, capacity);
			view.setImageViewResource(R.id.widget_battery, icon);
		}
		view.setTextViewText(R.id.widget_capacity, capacity + "%");
		view.setTextViewText(R.id.widget_temp,
				Battery.getTemperatureString(context));
		view.setTextViewText(R.id.widget_vol, Battery.getVoltageString(context));
		Intent intent = new Intent(context, BatteryInfo.class);
		PendingIntent pending = PendingIntent.getActivity(context, 0, intent, 0);
		view.setOnClickPendingIntent(R.id.widget_battery, pending);
		AppWidgetManager awm = AppWidgetManager.getInstance(context);
		// Pushes the same views to every widget instance of BatteryAppWidgetProvider.
		awm.updateAppWidget(new ComponentName(context,
				BatteryAppWidgetProvider.class), view);
	}

	public static int getBatteryImageId(Context context, int capacity) {
		int srcId;
		// The index runs 1 to 9 below 50 and 10 upward from 50. For example, 0 gives 1, 49 gives
		// 9, 50 gives 10, 96 gives 17, and 100 gives 18, which is clamped to 17.
		if (capacity < 50) {
			srcId = 1 + capacity / 6;
		} else {
			srcId = 10 + (capacity - 50) / 6;
		}
		if (srcId > 17)
			srcId = 17;
		int skin = AppSettings.getSystemSkinIndex(context);
		// Builds a name such as skin_2_10 from the chosen system skin index and the level index.
		int id = context.getResources().getIdentifier(
				"skin_" + skin + "_" + srcId, "drawable",
				context.getPackageName());
		return id;
	}
}
