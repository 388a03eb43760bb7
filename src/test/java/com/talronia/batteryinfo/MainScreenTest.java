/*
 * Builds the main activity against a started service and simulated power-supply files and checks
 * its level text, battery image, list rows, refresh timer, banners and usage log. The rows come
 * from Battery's estimates, so tests first set a speed with two broadcasts some minutes apart;
 * pausing stores an exit time that resume uses to catch the countdown up.
 */
package com.talronia.batteryinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.ads.AdView;
import com.guohead.sdk.GuoheAdLayout;
import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;

import java.time.Duration;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private Application app;

	@Before
	public void setUp() {
		Device.reset();
		app = RuntimeEnvironment.getApplication();
		Device.startService();
	}

	/** Two broadcasts 10 minutes apart: one percent lasts 10 minutes. */
	private void discharge() {
		Device.write("battery/status", "Discharging");
		// 58 then 57 ten minutes apart records a speed of 600000 ms for one percent.
		Device.broadcast(58);
		Device.idle(Duration.ofMinutes(10));
		Device.broadcast(57);
	}

	private static String row(BatteryInfo activity, int position) {
		ListView list = activity.findViewById(R.id.listview);
		return (String) ((Map<?, ?>) list.getAdapter().getItem(position)).get("value");
	}

	@Test
	public void showsTheBattery() {
		discharge();
		BatteryInfo activity = Robolectric.buildActivity(BatteryInfo.class).setup().get();

		assertEquals("57%", ((TextView) activity.findViewById(R.id.capacity)).getText().toString());
		ImageView battery = activity.findViewById(R.id.battery);
		assertEquals(R.drawable.skin_0_11, shadowOf(battery.getDrawable()).getCreatedFromResId());
		// Discharging reads Not charging; 57 × 10 minutes = 570 minutes, shown as 9 hours 30
		// minutes.
		assertEquals("Not charging\nremain 9 hours 30 minutes", row(activity, 0));
		assertEquals("31.5C", row(activity, 1));
		assertEquals("3.900V", row(activity, 2));
		assertEquals("Good", row(activity, 3));
		// Four data rows and a fifth that opens the settings.
		assertEquals(5, ((ListView) activity.findViewById(R.id.listview)).getCount());

		Intent service = shadowOf(activity).getNextStartedService();
		assertEquals(BatteryInfoService.class.getName(), service.getComponent().getClassName());
		// The activity starts the service, and with storage left unmounted it warns by toast.
		assertEquals(app.getString(R.string.warning_no_sdcard), ShadowToast.getTextOfLatestToast());

		ListView list = activity.findViewById(R.id.listview);
		// Clicking the fifth row opens AppSettings.
		list.performItemClick(null, 4, 4);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(AppSettings.class.getName(), settings.getComponent().getClassName());
	}

	@Test
	public void showsTheChargingTimeAndThePower() {
		Device.write("battery/status", "Charging");
		Device.write("ac/online", "1");
		Device.broadcast(50);
		Device.idle(Duration.ofMinutes(5));
		// A rise of 2 percent in 5 minutes records the charging speed.
		Device.broadcast(52);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The 120 minutes left show as whole hours, with an empty minutes part after the space.
		BatteryInfo activity = Robolectric.buildActivity(BatteryInfo.class).setup().get();
		// 2.5 minutes a percent, 48 percent to go.
		assertEquals("Charging(AC)\nneed 2 hours ", row(activity, 0));
		// Storage is mounted here, so no toast appears.
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void refreshesWhileShownAndCountsTheTimeAway() {
		discharge();
		ActivityController<BatteryInfo> controller = Robolectric.buildActivity(BatteryInfo.class)
				.setup();
		BatteryInfo activity = controller.get();
		TextView capacity = activity.findViewById(R.id.capacity);

		// 57 percent of 10 minutes each, counting down by 10 s a refresh.
		Device.idle(Duration.ofSeconds(10));
		// 57 × 600000 ms = 34,200,000, less one 10 s refresh step = 34,190,000.
		assertEquals(34190000L, Battery.currentRemainTime);

		controller.pause();
		// Pausing stores the clock as lastexittime and stops the refresh, so the 120 s idle leaves
		// the countdown alone.
		assertEquals(Device.now(), IOUtil.get(activity, "lastexittime", -1L));
		Device.idle(Duration.ofSeconds(120));
		assertEquals(34190000L, Battery.currentRemainTime);

		// The 120 s away and one refresh step come off; the unused charging countdown stays at 0.
		controller.resume();
		// 34,190,000 − 120,000 − 10,000 = 34,060,000.
		assertEquals(34060000L, Battery.currentRemainTime);
		assertEquals(0L, Battery.currentTodoTime);

		Device.broadcast(56);
		// The broadcast stores 56 at once, but the text changes only on the next 10 s refresh.
		assertEquals("57%", capacity.getText().toString());
		Device.idle(Duration.ofSeconds(10));
		assertEquals("56%", capacity.getText().toString());
	}

	@Test
	public void showsTheBanners() {
		ActivityController<BatteryInfo> controller = Robolectric.buildActivity(BatteryInfo.class)
				.setup();
		BatteryInfo activity = controller.get();
		LinearLayout ad = activity.findViewById(R.id.adLayout);
		LinearLayout enAd = activity.findViewById(R.id.enAdLayout);
		// The first container's first child is one kind of banner view, and the second container
		// holds exactly one of the other kind.
		assertTrue(ad.getChildAt(0) instanceof GuoheAdLayout);
		assertEquals(1, enAd.getChildCount());
		assertTrue(enAd.getChildAt(0) instanceof AdView);

		controller.pause();
		// Pausing makes the banner manager write one log line.
		assertEquals(1, ShadowLog.getLogsForTag("GuoheAdManager").size());
	}

	@Test
	public void reportsUsage() {
		Robolectric.buildActivity(BatteryInfo.class).setup().pause();
		// Analytics events go to the log under this tag; one setup and pause must record an error
		// hook, a resume and a pause for the activity class.
		String analytics = ShadowLog.getLogsForTag("MobclickAgent").toString();
		assertTrue(analytics, analytics.contains("onError " + BatteryInfo.class.getName()));
		assertTrue(analytics, analytics.contains("onResume " + BatteryInfo.class.getName()));
		assertTrue(analytics, analytics.contains("onPause " + BatteryInfo.class.getName()));
	}
}
