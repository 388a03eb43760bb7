/*
 * Calls the Battery helpers and BatteryInfoReceiver directly, with no activity, to pin the text
 * each main-screen row produces from the power-supply files, the values IOUtil stores and the
 * countdown statics. Every test starts from Device.reset, so no kernel file exists and the
 * countdowns are -1 until a test sets them.
 */
package com.talronia.batteryinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the main screen's rows: sysfs first, then the stored values; the estimates. */
@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
	/**
	 * Refresh step in milliseconds handed to the estimates; a countdown call takes it off the
	 * current value.
	 */
	private static final long STEP = 10000;
	private Application app;
	private Resources res;

	@Before
	public void setUp() {
		Device.reset();
		app = RuntimeEnvironment.getApplication();
		res = app.getResources();
	}

	@Test
	public void remainTimeBranches() {
		// With no status file the remaining time cannot be judged, so it reads Computing.
		assertEquals("Computing…", Battery.getRemainTime(app, res, STEP, true));
		Device.write("battery/status", "Charging");
		assertEquals("Charging", Battery.getRemainTime(app, res, STEP, true));

		// No recorded speed: 15 minutes a percent.
		Device.write("battery/status", "Not charging");
		IOUtil.set(app, "capacity", 50);
		// 50 percent × 15 minutes = 750 minutes = 45,000,000 ms, which also becomes the
		// countdown's current value.
		assertEquals("12 hours 30 minutes", Battery.getRemainTime(app, res, STEP, true));
		assertEquals(45000000L, Battery.currentRemainTime);

		// A sample older than the recorded speed replaces it, on the first call only.
		IOUtil.set(app, "remain_speed", 60000);
		IOUtil.set(app, "remain_inv", 2);
		IOUtil.set(app, "capacity", 2);
		IOUtil.set(app, "starttime", Device.now());
		Device.idle(Duration.ofSeconds(150));
		// The call with true shows 150 s as 2 minutes: the 150 s since starttime became the speed
		// for 2 percent, 75 s a percent × 2 percent, with the leftover seconds dropped.
		assertEquals("1 minutes", Battery.getRemainTime(app, res, STEP, false));
		assertEquals("2 minutes", Battery.getRemainTime(app, res, STEP, true));
		assertEquals(150000L, IOUtil.get(app, "remain_speed", -1L));
		assertEquals(2L, IOUtil.get(app, "remain_inv", -1L));

		// Under a minute shows one minute; the countdown stops at 0.
		Battery.currentRemainTime = 5000;
		// 5000 less one 10000 ms step would go negative, so the value is held at 0 while the text
		// still reads one minute.
		assertEquals("1 minutes", Battery.getRemainTime(app, res, STEP, false));
		assertEquals(0L, Battery.currentRemainTime);
	}

	@Test
	public void todoTimeBranches() {
		assertEquals("Computing…", Battery.getTodoTime(app, res, STEP));
		Device.write("battery/status", "Discharging");
		// A discharging status makes the charging estimate read Not charging.
		assertEquals("Not charging", Battery.getTodoTime(app, res, STEP));
		Device.write("battery/status", "Charging");
		IOUtil.set(app, "capacity", 100);
		assertEquals("Full", Battery.getTodoTime(app, res, STEP));
		// At 100% the device is not counted as charging even with a Charging status.
		assertFalse(Battery.isCharging(app));

		// 80%: 20 percent to go at a minute each; a longer charge since the sample grows it on
		// every call.
		IOUtil.set(app, "capacity", 80);
		IOUtil.set(app, "todo_speed", 60000);
		IOUtil.set(app, "todo_inv", 1);
		IOUtil.set(app, "starttime", Device.now());
		assertTrue(Battery.isCharging(app));
		assertEquals("20 minutes", Battery.getTodoTime(app, res, STEP));
		Device.idle(Duration.ofSeconds(90));
		// After 90 s the new sample, 90 s for 1 percent, replaces the 60 s speed: 20 × 1.5 minutes
		// = 30 minutes.
		assertEquals("30 minutes", Battery.getTodoTime(app, res, STEP));
		assertEquals(90000L, IOUtil.get(app, "todo_speed", -1L));
	}

	@Test
	public void batteryImageFollowsLevelAndSkin() {
		// Edges of the level-to-frame table: 49 and 50 fall in neighbouring frames, 0 and 100 in
		// the first and last.
		int[][] levels = { { 0, R.drawable.skin_0_1 }, { 49, R.drawable.skin_0_9 },
				{ 50, R.drawable.skin_0_10 }, { 100, R.drawable.skin_0_17 } };
		for (int[] level : levels) {
			assertEquals("level " + level[0], level[1],
					BatteryInfoReceiver.getBatteryImageId(app, level[0]));
		}
		int[] skins = { R.drawable.skin_1_17, R.drawable.skin_3_17, R.drawable.skin_4_17 };
		for (int no = 1; no <= 3; no++) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putInt(app.getString(R.string.preference_key_system_skin_no), no).commit();
			assertEquals(skins[no - 1], BatteryInfoReceiver.getBatteryImageId(app, 100));
			// System skin numbers 1 to 3 use skin_1, skin_3 and skin_4 images, and resIdToNo turns
			// the resource back into the stored number.
			assertEquals(no, AppSettings.resIdToNo(AppSettings.getSystemSkinResId(app)));
		}
	}

	@Test
	public void kernelFilesComeBeforeStoredValues() {
		IOUtil.set(app, "capacity", 57);
		IOUtil.set(app, "voltage", 3900);
		IOUtil.set(app, "temperature", 315);
		IOUtil.setInt(app, "health", 2);
		Device.write("battery/capacity", "0");
		Device.write("battery/batt_vol", "4100");
		Device.write("battery/batt_temp", "not a number");
		Device.write("battery/health", "Overheat");
		// The sysfs file wins even with 0, so zero counts as a real reading rather than a missing
		// one.
		assertEquals(0, Battery.getCapacity(app));
		assertEquals("4.100V", Battery.getVoltageString(app));
		// An unreadable batt_temp falls back to the stored 315 tenths, 31.5 degrees.
		assertEquals(31.5, Battery.getTemperature(app), 0.001);
		assertEquals("Overheat", Battery.getHealth(app));
		Device.write("battery/health", "cold");
		// Health text the code does not recognise, here lower-case cold, reads Unknown.
		assertEquals("Unknown", Battery.getHealth(app));

		Device.reset();
		assertEquals(57, Battery.getCapacity(app));
		// With the files gone the stored values serve; health 2 is
		// BatteryManager.BATTERY_HEALTH_GOOD.
		assertEquals("Good", Battery.getHealth(app));
		IOUtil.set(app, "voltage", "bad");
		// A stored voltage that is not a number reads as 0.
		assertEquals("0.000V", Battery.getVoltageString(app));
	}

	@Test
	public void statusTextAndPower() {
		IOUtil.set(app, "capacity", 57);
		assertEquals("Unknown", Battery.getStatus(res, app));
		Device.write("battery/status", "Full");
		Device.write("usb/online", "1");
		// A Full status below 100% reads as Charging, with the online supply in brackets.
		assertEquals("Charging(USB)", Battery.getStatus(res, app));
		Device.write("ac/online", "1");
		IOUtil.set(app, "capacity", 100);
		// With both supplies online AC is named, and at 100% the status reads Full.
		assertEquals("Full(AC)", Battery.getStatus(res, app));
	}
}
