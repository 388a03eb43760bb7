package com.talronia.batteryinfo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.talronia.batteryinfo.util.Battery;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part in the tests: the kernel's power-supply files (a private tmpfs that the test
 * command mounts) and the battery-changed broadcasts.
 */
final class Device {
	private static final File POWER_SUPPLY = new File("/sys/class/power_supply");

	/**
	 * Empties the power-supply folder, clears the countdowns that the app keeps in statics and lets
	 * a minute pass, as on a phone that has been on for a while (Robolectric's clock starts near 0).
	 */
	static void reset() {
		delete(POWER_SUPPLY);
		idle(Duration.ofMinutes(1));
		for (String field : new String[] { "lastRemainTime", "currentRemainTime",
				"lastTodoTime", "currentTodoTime" }) {
			ReflectionHelpers.setStaticField(Battery.class, field, -1L);
		}
	}

	private static void delete(File dir) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			delete(file);
			file.delete();
		}
	}

	/** Writes a kernel file, such as "battery/status" or "ac/online". */
	static void write(String path, String value) {
		File file = new File(POWER_SUPPLY, path);
		file.getParentFile().mkdirs();
		try (FileWriter out = new FileWriter(file)) {
			out.write(value + "\n");
		} catch (IOException e) {
			throw new AssertionError("the test command mounts a tmpfs on " + POWER_SUPPLY, e);
		}
	}

	/** Starts the battery service as Android does, so that its receiver hears the broadcasts. */
	static ServiceController<BatteryInfoService> startService() {
		return Robolectric.buildService(BatteryInfoService.class).create().startCommand(0, 1);
	}

	/** Broadcasts a battery change (31.5C, 3.900V, good health) and lets the receivers run. */
	static void broadcast(int level) {
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_TEMPERATURE, 315);
		intent.putExtra(BatteryManager.EXTRA_VOLTAGE, 3900);
		intent.putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD);
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		idle(Duration.ZERO);
	}

	/** The app's clock, which the looper moves on. */
	static long now() {
		return ShadowSystem.currentTimeMillis();
	}

	/** Runs the main looper while the clock moves on. */
	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}
}
