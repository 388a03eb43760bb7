/*
 * Main screen showing the battery picture, the capacity percentage and a list of status,
 * temperature, voltage and health rows, refreshed every ten seconds while visible. onResume first
 * reduces the time estimates kept in Battery by the time spent away. It then refreshes once with
 * first set and schedules repeating refreshes through RefreshHandler; onPause stops them and
 * records the exit time. The battery picture is either the selected custom skin or a drawable
 * chosen by capacity, as AppSettings decides. Ad views are added only when the layout contains
 * their containers.
 */
package com.talronia.batteryinfo;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.guohead.sdk.GuoheAdLayout;
import com.guohead.sdk.GuoheAdManager;
import com.mobclick.android.MobclickAgent;
import com.talronia.batteryinfo.ads.InMobiImpl;
import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;
import com.talronia.batteryinfo.util.RefreshHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BatteryInfo extends Activity {

	/**
	 * Refresh period in milliseconds (10 s), also passed to the time estimates in Battery.
	 */
	private static final long REFRESH_TIME = 10 * 1000;

	private ListView listView;
	private ImageView battery;
	private TextView capacityText;
	private Resources res;
	private RefreshHandler handle;
	/**
	 * True only during the first refresh after onResume, and passed to getRemainTime.
	 */
	private boolean first;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobclickAgent.onError(this);
		setContentView(R.layout.main);
		CustomedBackground.deleteNomediaFile();

		res = getResources();

		handle = new RefreshHandler();
		listView = (ListView) findViewById(R.id.listview);
		listView.setFocusable(false);
		battery = (ImageView) findViewById(R.id.battery);
		capacityText = (TextView) findViewById(R.id.capacity);

		// start the battery info service
		Intent serviceIntent = new Intent(this, BatteryInfoService.class);
		// Started on each creation; starting an already running service only delivers another
		// start request.
		startService(serviceIntent);

		guohe();
	}

	/** refresh the content */
	private void refresh() {
		battery();
		listview();
	}

	private void battery() {
		int capacity = Battery.getCapacity(this);
		// Custom skin pictures are drawn with the current capacity; otherwise the receiver picks a
		// drawable for that capacity.
		if (AppSettings.isUseCustomedSkin(this)) {
			Bitmap bitmap = CustomedBackground.createBatteryBitmap(this,
					AppSettings.getCustomedPath(this), capacity
					);
			battery.setImageBitmap(bitmap);
		} else {
			int iconId = BatteryInfoReceiver.getBatteryImageId(this, capacity);
			battery.setImageResource(iconId);
		}
		// E.g. capacity 57 shows "57%".
		capacityText.setText(new StringBuilder().append(capacity).append("%")
				.toString());
	}

	private void listview() {
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		HashMap<String, Object> map;
		String status;

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.status);
		map.put("key", res.getString(R.string.battery_status));
		status = Battery.getStatus(res, this);
		String timeString;
		// While charging, the row shows the time still needed; otherwise it shows the time
		// remaining, each after its label and a space.
		if (Battery.isCharging(this)) {
			timeString = new StringBuilder()
					.append(res.getString(R.string.need)).append(" ")
					.append(Battery.getTodoTime(this, res, REFRESH_TIME))
					.toString();
		} else {
			timeString = new StringBuilder()
					.append(res.getString(R.string.remain))
					.append(" ")
					.append(Battery.getRemainTime(this, res, REFRESH_TIME,
							first)).toString();
		}
		// Status and time share one value, split by a newline.
		map.put("value", new StringBuilder().append(status).append("\n")
				.append(timeString).toString());
		listItem.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.temperature);
		map.put("key", res.getString(R.string.battery_temp));
		map.put("value", Battery.getTemperatureString(this));
		listItem.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.voltage);
		map.put("key", res.getString(R.string.battery_voltage));
		map.put("value", Battery.getVoltageString(this));
		listItem.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.health);
		map.put("key", res.getString(R.string.battery_health));
		map.put("value", Battery.getHealth(this));
		listItem.add(map);

		map = new HashMap<String, Object>();
		map.put("image", R.drawable.settings);
		map.put("key", res.getString(R.string.settings));
		map.put("value", res.getString(R.string.settings_clickme));
		listItem.add(map);

		// createAdapter
		SimpleAdapter listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.listview,
				new String[] { "image", "key", "value" },
				new int[] { R.id.item_image, R.id.item_key, R.id.item_value });
		// A new adapter and listener are set on every refresh, replacing the previous ones.
		listView.setAdapter(listItemAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 4 is the fifth row added, Settings; the other rows do nothing when
				// clicked.
				if (position == 4) {
					Intent intent = new Intent();
					intent.setClass(BatteryInfo.this, AppSettings.class);
					startActivity(intent);
				}
			}
		});

		// update
		listItemAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onPause() {
		// Stops the periodic refresh and stores the exit time that onResume subtracts from the
		// estimates.
		handle.removeCallbacks();
		IOUtil.set(this, "lastexittime", System.currentTimeMillis());
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		if (adLayout != null) {
			GuoheAdManager.finish(this);
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		// -1 means no exit time has been recorded yet, so nothing is subtracted.
		long lastExitTime = IOUtil.get(this, "lastexittime", -1L);
		if (lastExitTime >= 0) {
			long now = System.currentTimeMillis();
			// E.g. with 600000 ms remaining and 30000 ms away, 570000 ms remain; results below 0
			// are clamped to 0.
			Battery.currentTodoTime -= (now - lastExitTime);
			if (Battery.currentTodoTime < 0) {
				Battery.currentTodoTime = 0;
			}
			Battery.currentRemainTime -= (now - lastExitTime);
			if (Battery.currentRemainTime < 0) {
				Battery.currentRemainTime = 0;
			}
		}

		// get the remain time of power
		first = true;
		refresh();
		first = false;

		// Repeats refresh every REFRESH_TIME ms until onPause removes the callbacks.
		handle.setInterval(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, REFRESH_TIME);

		if (!IOUtil.hasSDCard()) {
			Toast.makeText(this, R.string.warning_no_sdcard, Toast.LENGTH_SHORT)
					.show();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** advertisement */
	private void guohe() {
		// Each ad view is added only if its container exists in the loaded layout, and onPause
		// finishes the ad manager under the same check.
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.adLayout);
		if (adLayout != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			GuoheAdLayout adView = new GuoheAdLayout(this);
			adLayout.addView(adView, params);
		}
		LinearLayout enAdLayout = (LinearLayout) findViewById(R.id.enAdLayout);
		if(enAdLayout != null){
			new InMobiImpl(this,enAdLayout).active();
		}
	}

}
