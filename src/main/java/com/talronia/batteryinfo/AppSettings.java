/*
 * Settings screen plus static accessors for the app's preferences, all kept in the default
 * SharedPreferences. Other classes read the flags through the static getters, while this activity
 * writes them and reacts to changes by refreshing widgets or the status-bar notification. A skin
 * is either a built-in drawable, stored as a small number, or a custom picture. Custom skins are
 * kept as a JSON array string of file paths plus the index of the chosen one. That array must stay
 * in the same order as the ImagePreference entries in the custom skin category, because selecting,
 * loading and deleting all translate between the two by position.
 */
package com.talronia.batteryinfo;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.talronia.batteryinfo.util.Battery;
import com.talronia.batteryinfo.util.IOUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Registers itself as a preference listener in onCreate and unregisters in onDestroy, so change
 * handling runs only while the activity exists.
 */
public class AppSettings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Default preferences, assigned in onCreate; the instance skin helpers below read it, so they
	 * must not run before onCreate.
	 */
	private SharedPreferences sharedPreferences;

	public static boolean isNotifyInStatusBar(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Defaults to true, so the notification is on until the user turns it off; the two widget
		// flags below default to true the same way.
		return sharedPreferences.getBoolean(
				context.getString(R.string.preference_key_notify), true);
	}

	public static boolean isShowWidgetTextBackground(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(
				context.getString(R.string.preference_key_widget), true);
	}

	public static boolean isShowWidgetWords(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getBoolean(
				context.getString(R.string.preference_key_widget_words), true);
	}

	public static boolean isUseCelsius(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		String defaultValue = context.getString(R.string.celsius);
		String currentValue = sharedPreferences.getString(
				context.getString(R.string.preference_key_temperature),
				defaultValue);
		// The Celsius label is both the default and the comparison value, so an unset preference
		// counts as Celsius; any other stored value gives false.
		return currentValue.equals(defaultValue);
	}

	/************************** Skin Setting start *******************************/
	public static boolean isUseCustomedSkin(Context context) {
		// Without an SD card the stored flag is ignored and false is returned.
		if (IOUtil.hasSDCard()) {
			SharedPreferences sharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			return sharedPreferences.getBoolean(
					context.getString(R.string.preference_key_skin_demo), false);
		} else {
			return false;
		}
	}

	private void setUseCustomedSkin(boolean use) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean(getString(R.string.preference_key_skin_demo), use);
		editor.commit();
	}

	/** select one of the customed skins in the setting */
	private int getCustomedSkinNo() {
		// Position of the selected custom skin in the list from getCustomedPathes, 0 when unset.
		return sharedPreferences.getInt(
				getString(R.string.preference_key_customed_skin_no), 0);
	}

	private void setCustomedSkinNo(int no) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(getString(R.string.preference_key_customed_skin_no), no);
		editor.commit();
	}

	public static String getCustomedPath(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		int no = sharedPreferences.getInt(
				context.getString(R.string.preference_key_customed_skin_no), 0);
		// The stored number indexes the path list directly, so it must be below the list size; the
		// callers shown check isUseCustomedSkin first.
		return getCustomedPathes(context).get(no);
	}

	public static List<String> getCustomedPathes(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		// Paths are stored as a JSON array string; the "[]" default yields an empty list.
		String pathes = sharedPreferences
				.getString(context
						.getString(R.string.preference_key_customed_skin_pathes),
						"[]");
		List<String> pathList = new ArrayList<String>();
		try {
			JSONArray skinPathes = new JSONArray(pathes);
			for (int i = 0; i < skinPathes.length(); i++) {
				pathList.add(skinPathes.getString(i));
			}
		} catch (JSONException e) {
			// On a parse failure the entries collected so far, possibly none, are returned.
			e.printStackTrace();
		}
		return pathList;
	}

	private void addCustomedPath(String path) {
		String key = getString(R.string.preference_key_customed_skin_pathes);
		String pathes = sharedPreferences.getString(key, "[]");
		try {
			JSONArray skinPathes = new JSONArray(pathes);
			// Appends at the end, which keeps the array in the same order as the images that
			// addCustomedSkin appends to the category.
			skinPathes.put(path);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(key, skinPathes.toString());
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private int getCustomedSkinNextId() {
		// Counter used by onActivityResult to give each new custom skin picture its own file path;
		// it only grows, so ids of deleted skins are not reused.
		return sharedPreferences.getInt("custemed_skin_next_id", 0);
	}

	private void setCustomedSkinNextId(int nextId) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("custemed_skin_next_id", nextId);
		editor.commit();
	}

	public static int getSystemSkinResId(Context context) {
		// Maps the stored number back to a drawable; e.g. a stored 2 gives R.drawable.skin_3, and
		// an unset 0 gives skin_0.
		return noToResId(getSystemSkinNo(context));
	}

	private void setSystemSkinNo(int no) {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt(getString(R.string.preference_key_system_skin_no), no);
		editor.commit();
	}

	private void setSystemSkinResId(int resId) {
		// Converts a drawable id to its stored number; ids outside the three mapped skins save 0.
		setSystemSkinNo(resIdToNo(resId));
	}

	private static int getSystemSkinNo(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		return sharedPreferences.getInt(
				context.getString(R.string.preference_key_system_skin_no), 0);
	}

	/** get the skin index according to system skin no */
	public static int getSystemSkinIndex(Context context) {
		// Maps stored numbers 1, 2, 3 to indexes 1, 3, 4 and anything else to 0, so e.g. stored 2
		// (skin_3) returns 3.
		int no = getSystemSkinNo(context);
		switch (no) {
		case 1:
			return 1;
		case 2:
			return 3;
		case 3:
			return 4;
		default:
			return 0;
		}
	}

	/************************** Skin Setting end *******************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preference);

		sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

		// Shows the chosen temperature unit as the summary; onSharedPreferenceChanged keeps it
		// current afterwards.
		ListPreference listPreference = (ListPreference) findPreference(getString(R.string.preference_key_temperature));
		listPreference.setSummary(listPreference.getValue());

		PreferenceScreen skinSetting = (PreferenceScreen) findPreference(getString(R.string.preference_key_skin_setting));
		// Both fields must be set before selectSystemSkin and loadCustomedSkins below, which use
		// them.
		customedSkinGroup = (PreferenceCategory) skinSetting
				.findPreference(getString(R.string.preference_key_customed_skin_group));
		imageDemo = (ImagePreference) findPreference(getString(R.string.preference_key_skin_demo));

		// The demo preview is drawn at capacity 100, either from the selected custom picture or
		// from the system skin, which selectSystemSkin also checks in the list.
		if (isUseCustomedSkin(this)) {
			imageDemo.setBitmap(CustomedBackground.createBatteryBitmap(this,
					getCustomedPath(this), 100
					));
		} else {
			int resId = getSystemSkinResId(this);
			selectSystemSkin(resId);
		}

		// Custom skin entries are created at run time from the stored paths, not from the XML.
		loadCustomedSkins();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only these four keys are handled; skin keys written by this activity also fire this
		// callback but match none of the branches.
		if (getString(R.string.preference_key_temperature).equals(key)) {
			ListPreference listPreference = (ListPreference) findPreference(key);
			listPreference.setSummary(listPreference.getValue());
			BatteryInfoReceiver.updateWidgets(this);
		} else if (getString(R.string.preference_key_notify).equals(key)) {
			boolean notify = sharedPreferences.getBoolean(key, true);
			if (notify) {
				// Turning it back on shows the notification at once with the current capacity.
				BatteryInfoReceiver.notify(this, Battery.getCapacity(this));
			} else {
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Turning it off removes every notification this app has posted.
				notificationManager.cancelAll();
			}
		} else if (getString(R.string.preference_key_widget).equals(key)) {
			BatteryInfoReceiver.updateWidgets(this);
		} else if (getString(R.string.preference_key_widget_words).equals(key)) {
			BatteryInfoReceiver.updateWidgets(this);
		}
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// select skin
		if (getString(R.string.preference_key_skin_setting).equals(preferenceScreen.getKey())
				&& preference instanceof ImagePreference) {
			// Only ImagePreference clicks inside the skin setting screen select a skin; clicking
			// an already checked one does nothing.
			ImagePreference image = (ImagePreference) preference;
			if (!image.isChecked()) {
				image.setChecked(true);
				// Images with a bitmap are treated as custom skins, and the rest as system skins
				// identified by their resource id.
				if (image.getBitmap() != null) {
					setUseCustomedSkin(true);
					int index = 0;
					// Counts only the ImagePreference children before the clicked one to get its
					// position in the path list; e.g. with two other preferences followed by
					// images A, B, C, clicking C gives 2.
					for (int i = 0; i < customedSkinGroup.getPreferenceCount(); i++) {
						Preference temp = customedSkinGroup.getPreference(i);
						if (temp instanceof ImagePreference) {
							if (temp == image) {
								break;
							}
							index++;
						}
					}
					setCustomedSkinNo(index);
					refreshImageDemo(image.getBitmap());
				} else {
					setUseCustomedSkin(false);
					setSystemSkinResId(image.getResId());
					refreshImageDemo(image.getResId());
				}
				// Unchecks every other image in the whole screen, across nested groups, so only
				// the clicked one stays checked.
				iter(preferenceScreen, image);
				BatteryInfoReceiver.updateWidgets(this);
			}
		}

		// add skin
		if (getString(R.string.preference_key_add_skin).equals(preference.getKey())) {
			// The picked picture is handled in onActivityResult when the result returns with
			// SELECT_PICTURE.
			if (IOUtil.hasSDCard()) {
				CustomedBackground.select(this);
			} else {
				// Without an SD card only a warning is shown; its OK button just dismisses it.
				new AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.warning_no_sdcard)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).create().show();
			}
		}

		// delete skin
		if (getString(R.string.preference_key_delete_skin).equals(preference.getKey())) {
			ImagePreference selectedImage = null;
			// A checked custom image is looked for only to decide whether to ask; the deletion
			// itself uses the stored skin number.
			for (int i = 0; i < customedSkinGroup.getPreferenceCount(); i++) {
				Preference temp = customedSkinGroup.getPreference(i);
				if (temp instanceof ImagePreference) {
					ImagePreference image = (ImagePreference) temp;
					if (image.isChecked()) {
						selectedImage = image;
						break;
					}
				}
			}
			if (selectedImage != null) {
				new AlertDialog.Builder(this)
						.setTitle(R.string.warning)
						.setMessage(R.string.warning_delete_skin)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										deleteSelectedCustomedSkin();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
									}
								}).create().show();
			} else {
				Toast.makeText(this, R.string.info_no_selected_skin,
						Toast.LENGTH_SHORT).show();
			}
		}

		// Every click still goes to the superclass, so nested screens open as usual.
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/** un-select */
	public void iter(PreferenceGroup group, ImagePreference skip) {
		// Recurses into nested groups so that images in any category are reached; the skip image
		// keeps its state.
		int len = group.getPreferenceCount();
		for (int i = 0; i < len; i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof ImagePreference) {
				ImagePreference image = (ImagePreference) preference;
				if (image != skip && image.isChecked()) {
					image.setChecked(false);
				}
			} else if (preference instanceof PreferenceGroup) {
				iter((PreferenceGroup) preference, skip);
			}
		}
	}

	/** check with specified resId */
	public void iter(PreferenceGroup group, int resId) {
		// Checks matching images only and never unchecks others, recursing into nested groups.
		int len = group.getPreferenceCount();
		for (int i = 0; i < len; i++) {
			Preference preference = group.getPreference(i);
			if (preference instanceof ImagePreference) {
				ImagePreference image = (ImagePreference) preference;
				if (image.getResId() == resId) {
					image.setChecked(true);
				}
			} else if (preference instanceof PreferenceGroup) {
				iter((PreferenceGroup) preference, resId);
			}
		}
	}

	public static int resIdToNo(int resId) {
		int no;
		// Stored numbers 1, 2, 3 stand for skin_1, skin_3, skin_4, and any other drawable maps to
		// 0.
		switch (resId) {
		case R.drawable.skin_1:
			no = 1;
			break;
		case R.drawable.skin_3:
			no = 2;
			break;
		case R.drawable.skin_4:
			no = 3;
			break;
		default:
			no = 0;
			break;
		}
		return no;
	}

	public static int noToResId(int no) {
		int resId;
		switch (no) {
		case 1:
			resId = R.drawable.skin_1;
			break;
		case 2:
			resId = R.drawable.skin_3;
			break;
		case 3:
			resId = R.drawable.skin_4;
			break;
		default:
			// Unknown numbers, including the unset 0, fall back to skin_0.
			resId = R.drawable.skin_0;
			break;
		}
		return resId;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result of the SELECT_PICTURE request is handled.
		if (resultCode == RESULT_OK && requestCode == CustomedBackground.SELECT_PICTURE) {
			try {
				// The next id names the file; it is advanced only after the copy, the save and the
				// list update succeed, so a failed attempt reuses the same id.
				int nextId = getCustomedSkinNextId();
				String path = CustomedBackground.getPath(nextId)
						.getAbsolutePath();
				CustomedBackground.copy(this, path);
				// Saving the path before adding the image keeps the stored array and the category
				// in the same order.
				addCustomedPath(path);

				addCustomedSkin(path);

				setCustomedSkinNextId(nextId + 1);
			} catch (Exception e) {
				// Any exception while copying or saving shows an error dialog instead of a new
				// skin.
				e.printStackTrace();
				new AlertDialog.Builder(this)
						.setTitle(
								getResources().getString(R.string.error))
						.setMessage(
								getResources()
										.getString(R.string.background_error))
						.create().show();
			}
		}
	}

	private void loadCustomedSkins() {
		// The stored number is used to check one image only when custom skins are in use;
		// otherwise all stay unchecked.
		boolean isNeedCheck = isUseCustomedSkin(this);
		int no = 0;
		if (isNeedCheck) {
			no = getCustomedSkinNo();
		}
		int i = 0;
		for (String path : getCustomedPathes(this)) {
			ImagePreference image = addCustomedSkin(path);
			// The counter follows the path order, which is the order the images are added in.
			if (isNeedCheck && i == no) {
				image.setChecked(true);
			}
			i++;
		}
	}

	private ImagePreference addCustomedSkin(String path) {
		ImagePreference image = new ImagePreference(this);
		image.setLayoutResource(R.layout.image_preference);
		// The preview is drawn at capacity 100, like the demo image.
		image.setBitmap(CustomedBackground.createBatteryBitmap(this, path, 100
				));
		customedSkinGroup.addPreference(image);
		return image;
	}

	/** delete the selected skin and select another one */
	private void deleteSelectedCustomedSkin() {
		// Uses the stored number, which matches the checked image when the selection came through
		// onPreferenceTreeClick.
		int no = getCustomedSkinNo();
		List<String> pathes = getCustomedPathes(this);
		String path = pathes.get(no);
		pathes.remove(no);
		int index = 0;
		// Removes the no-th ImagePreference, counting only images, so it matches the path entry
		// removed above.
		for (int i = 0; i < customedSkinGroup.getPreferenceCount(); i++) {
			Preference temp = customedSkinGroup.getPreference(i);
			if (temp instanceof ImagePreference) {
				if (index == no) {
					customedSkinGroup.removePreference(temp);
					break;
				}
				index++;
			}
		}

		// If custom skins remain, the first one becomes selected and shown; otherwise the app
		// falls back to the system skin number 0, which is skin_0.
		if (pathes.size() > 0) {
			no = 0;
			setCustomedSkinNo(no);
			for (int i = 0; i < customedSkinGroup.getPreferenceCount(); i++) {
				Preference temp = customedSkinGroup.getPreference(i);
				if (temp instanceof ImagePreference) {
					ImagePreference image = (ImagePreference) temp;
					image.setChecked(true);
					refreshImageDemo(image.getBitmap());
					break;
				}
			}
		} else {
			setUseCustomedSkin(false);
			setSystemSkinNo(0);
			int resId = noToResId(0);
			selectSystemSkin(resId);
		}

		// save the changes
		JSONArray skinPathes = new JSONArray(pathes);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString(
				getString(R.string.preference_key_customed_skin_pathes),
				skinPathes.toString());
		editor.commit();

		// delete the skin picture
		new File(path).delete();

		// Widgets redraw so they pick up the newly selected skin.
		BatteryInfoReceiver.updateWidgets(this);
	}

	private void refreshImageDemo(int resId) {
		imageDemo.setResId(resId);
	}

	private void refreshImageDemo(Bitmap bitmap) {
		imageDemo.setBitmap(bitmap);
	}

	private void selectSystemSkin(int resId) {
		// Updates the demo preview and checks the matching system image anywhere in the skin
		// screen.
		PreferenceScreen skinSetting = (PreferenceScreen) findPreference(getString(R.string.preference_key_skin_setting));
		refreshImageDemo(resId);
		iter(skinSetting, resId);
	}

	// fields
	private ImagePreference imageDemo;
	/**
	 * Category holding the custom skin images in the same order as the stored path list; set in
	 * onCreate, as is imageDemo.
	 */
	private PreferenceCategory customedSkinGroup;

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the onResume call for the analytics agent.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {
		// Unregisters before destruction, matching the registration in onCreate.
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

}
