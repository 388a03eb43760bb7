/*
 * Covers the background side of the app: the service and its battery-changed receiver, the speed
 * samples that receiver stores, the ongoing notification and the home-screen widget. Broadcasts
 * come from Device, which also resets the power-supply files and countdowns before each test. The
 * receiver only exists after Device.startService, so tests that expect stored values or a
 * notification start the service first.
 */
package com.talronia.batteryinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
public class ServiceAndWidgetTest {
	private Application app;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		Device.reset();
		app = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int batteryReceivers() {
		// Counts receivers registered for battery-changed intents, which shows whether the
		// service's receiver is in place.
		return shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)).size();
	}

	@Test
	public void serviceRegistersOneReceiverUntilDestroyed() {
		// A second start command must not register a second receiver; destroy unregisters it.
		ServiceController<BatteryInfoService> service = Device.startService().startCommand(0, 2);
		assertEquals(1, batteryReceivers());
		service.destroy();
		assertEquals(0, batteryReceivers());
	}

	@Test
	public void broadcastStoresTheBatteryAndSamplesTheSpeed() {
		Device.startService();
		Device.broadcast(80);
		assertEquals(80, Battery.getCapacity(app));
		assertEquals("31.5C", Battery.getTemperatureString(app));
		assertEquals("3.900V", Battery.getVoltageString(app));
		assertEquals("Good", Battery.getHealth(app));
		long start = IOUtil.get(app, "starttime", -1L);
		// The first broadcast only marks a sample start; with nothing to compare, neither speed is
		// stored.
		assertTrue(start >= 0);
		assertEquals(-1L, IOUtil.get(app, "remain_speed", -1L));
		assertEquals(-1L, IOUtil.get(app, "todo_speed", -1L));

		// The same level, or a new one under 5 s later, is not sampled.
		Device.idle(Duration.ofSeconds(60));
		Device.broadcast(80);
		Device.idle(Duration.ofSeconds(60));
		// Neither the repeated 80 nor the idle moves the sample start.
		assertEquals(start, IOUtil.get(app, "starttime", -1L));

		Device.broadcast(78);
		// 80 to 78 after 120 s: 120000 ms over a drop of 2, and 78 becomes the new sample.
		assertEquals(120000L, IOUtil.get(app, "remain_speed", -1L));
		assertEquals(2L, IOUtil.get(app, "remain_inv", -1L));
		Device.idle(Duration.ofSeconds(3));
		Device.broadcast(79);
		// 79 comes 3 s after the sample, under the 5 s limit, so no charging speed is stored
		// though the level is.
		assertEquals(-1L, IOUtil.get(app, "todo_speed", -1L));
		assertEquals(79, Battery.getCapacity(app));
		Device.idle(Duration.ofSeconds(30));
		Device.broadcast(81);
		// The rise is measured from the last sample (78), 33 s before.
		assertEquals(33000L, IOUtil.get(app, "todo_speed", -1L));
		assertEquals(3L, IOUtil.get(app, "todo_inv", -1L));
		// The sample start moved twice: 120 s on to the 78 sample, then 33 s on to the 81 one.
		assertEquals(start + 153000L, IOUtil.get(app, "starttime", -1L));
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling runs the boot receiver, which starts the service.
		Device.idle(Duration.ZERO);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BatteryInfoService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void notificationFollowsTheLevel() {
		Device.startService();
		Device.broadcast(57);
		Notification notification = shadowOf(notifications).getNotification(R.string.app_id);
		assertEquals(R.drawable.notification57, notification.icon);
		// Both flags are set, so the notification stays as an ongoing one that cannot be cleared.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertTrue((notification.flags & Notification.FLAG_NO_CLEAR) != 0);
		View view = notification.contentView.apply(app, new FrameLayout(app));
		// 57 falls in the 100 band, whose bar runs from 0 to 100.
		assertEquals(57, ((ProgressBar) view.findViewById(R.id.notification_bar_100)).getProgress());
		assertEquals(100, ((ProgressBar) view.findViewById(R.id.notification_bar_100)).getMax());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(BatteryInfo.class.getName(), open.getComponent().getClassName());
	}

	@Test
	public void notificationBandEdges() {
		// Each row is a band edge: below 5 uses the 5 layout, 5 to 14 the 15 layout, 15 to 29 the
		// 30 layout and 30 up the 100 layout, each with its own bar id.
		int[][] bands = { { 4, R.layout.notification_5, R.id.notification_bar_5 },
				{ 5, R.layout.notification_15, R.id.notification_bar_15 },
				{ 14, R.layout.notification_15, R.id.notification_bar_15 },
				{ 15, R.layout.notification_30, R.id.notification_bar_30 },
				{ 29, R.layout.notification_30, R.id.notification_bar_30 },
				{ 30, R.layout.notification_100, R.id.notification_bar_100 } };
		for (int[] band : bands) {
			BatteryInfoReceiver.notify(app, band[0]);
			Notification notification = shadowOf(notifications).getNotification(R.string.app_id);
			assertEquals("level " + band[0], band[1], notification.contentView.getLayoutId());
			View view = notification.contentView.apply(app, new FrameLayout(app));
			assertEquals(band[0], ((ProgressBar) view.findViewById(band[2])).getProgress());
			// Each call reuses the app_id notification id, so the new band replaces the old
			// notification.
			assertEquals(1, shadowOf(notifications).size());
		}
	}

	@Test
	public void noNotificationWhenTheSettingIsOff() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.preference_key_notify), false).commit();
		Device.startService();
		Device.broadcast(57);
		assertNull(shadowOf(notifications).getNotification(R.string.app_id));
	}

	@Test
	public void widgetShowsTheBatteryAndOpensTheMainScreen() {
		Intent enabled = new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
				.setClass(app, BatteryAppWidgetProvider.class);
		app.sendBroadcast(enabled);
		Device.idle(Duration.ZERO);
		// Enabling the widget starts the service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BatteryInfoService.class.getName(), started.getComponent().getClassName());

		Device.startService();
		Device.broadcast(57);
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.widget);
		View view = widgets.getViewFor(id);
		assertEquals("57%", text(view, R.id.widget_capacity));
		assertEquals("31.5C", text(view, R.id.widget_temp));
		assertEquals("3.900V", text(view, R.id.widget_vol));
		ImageView battery = view.findViewById(R.id.widget_battery);
		assertEquals(R.drawable.skin_0_11, shadowOf(battery.getDrawable()).getCreatedFromResId());
		// The words view is visible by default.
		assertEquals(View.VISIBLE, view.findViewById(R.id.widget_words).getVisibility());

		// Every new level redraws it.
		Device.broadcast(56);
		assertEquals("56%", text(widgets.getViewFor(id), R.id.widget_capacity));

		// The battery image's click intent opens the main screen.
		battery.performClick();
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(BatteryInfo.class.getName(), open.getComponent().getClassName());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}
}
