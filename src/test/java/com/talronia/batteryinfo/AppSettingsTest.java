/*
 * Drives the settings screen in Robolectric against a started battery service and one home-screen
 * widget, checking that each option reaches the stored preferences, the notification, the widget
 * and the main screen. Every test starts from setUp, which resets the simulated device, broadcasts
 * a 57% level and opens the screen; open() can rebuild the screen later to check what it reads
 * back from storage. Custom skins go through a simulated picker: a click on the add row starts a
 * chooser, addSkin writes a PNG where the pick intent asks for it and then delivers RESULT_OK, and
 * the screen copies that file into a numbered skin.
 */
package com.talronia.batteryinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.talronia.batteryinfo.util.Battery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics are needed because the tests compress PNGs and read real pixel colours from the
 * bitmaps the app draws.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest {
	private Application app;
	private ShadowAppWidgetManager widgets;
	private int widget;
	private AppSettings settings;
	/**
	 * The skin sub-screen of the open activity; open() replaces it together with settings, so the
	 * helpers act on the newest screen.
	 */
	private PreferenceScreen skins;

	@Before
	public void setUp() {
		// Reset comes first so power-supply files and countdown statics from an earlier test do
		// not leak in; the 57% broadcast then stores the level and the 31.5C temperature that the
		// widget and notification checks expect.
		Device.reset();
		app = RuntimeEnvironment.getApplication();
		Device.startService();
		Device.broadcast(57);
		widgets = shadowOf(AppWidgetManager.getInstance(app));
		widget = widgets.createWidget(BatteryAppWidgetProvider.class, R.layout.widget);
		open();
	}

	private void open() {
		Intent intent = new Intent(app, AppSettings.class);
		// setup() runs create, start and resume, so the preferences exist before findPreference is
		// used.
		settings = Robolectric.buildActivity(AppSettings.class, intent).setup().get();
		skins = (PreferenceScreen) find(R.string.preference_key_skin_setting);
	}

	private <T> T find(int key) {
		@SuppressWarnings("unchecked")
		T preference = (T) settings.findPreference(settings.getString(key));
		return preference;
	}

	private View widgetView(int id) {
		return widgets.getViewFor(widget).findViewById(id);
	}

	/** The four system skins, in the order the skin screen shows them. */
	private ImagePreference systemSkin(int index) {
		// Child 1 of the skin screen is the category of system skins; indexes 0 to 3 pick skins
		// inside it.
		return (ImagePreference) ((PreferenceCategory) skins.getPreference(1)).getPreference(index);
	}

	private PreferenceCategory customSkins() {
		return find(R.string.preference_key_customed_skin_group);
	}

	private void click(int key) {
		// Clicks are delivered to the activity's onPreferenceTreeClick with the skin screen as the
		// parent screen.
		settings.onPreferenceTreeClick(skins, find(key));
	}

	/** The picker's part: it writes a cropped picture of one colour and returns RESULT_OK. */
	private void addSkin(int color) throws IOException {
		click(R.string.preference_key_add_skin);
		Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
		// The chooser wraps the real pick request in EXTRA_INTENT; its EXTRA_OUTPUT Uri names the
		// file the screen reads back after the result.
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The clipping test's pixel positions are measured in this 201 × 105 picture.
		Bitmap picture = Bitmap.createBitmap(201, 105, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The data intent is null, so the new skin can only come from the output file written
		// above.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
	}

	private static Bitmap shown(View preview) {
		ImageView image = preview.findViewById(R.id.image_preference);
		// Custom skins are drawn as BitmapDrawables; a system skin would fail this cast, so those
		// tests compare resource ids instead.
		return ((BitmapDrawable) image.getDrawable()).getBitmap();
	}

	private View preview() {
		ImagePreference demo = find(R.string.preference_key_skin_demo);
		// A null convertView makes the preference build a fresh view on each call, so the preview
		// reflects the current selection.
		return demo.getView(null, new FrameLayout(settings));
	}

	@Test
	public void temperatureUnit() {
		ListPreference unit = find(R.string.preference_key_temperature);
		assertEquals("Celsius", unit.getSummary());
		// Before the change the widget shows the broadcast's 315 tenths of a degree as 31.5C.
		assertEquals("31.5C", ((TextView) widgetView(R.id.widget_temp)).getText().toString());
		unit.setValue(app.getString(R.string.fahrenheit));
		assertEquals("Fahrenheit", unit.getSummary());
		// 31.5 × 9 / 5 + 32 = 88.7; the widget text changes too, so setting the unit also redraws
		// the widget.
		assertEquals("88.7F", Battery.getTemperatureString(app));
		assertEquals("88.7F", ((TextView) widgetView(R.id.widget_temp)).getText().toString());
	}

	@Test
	public void notificationAndWidgetOptions() {
		NotificationManager notifications = (NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE);
		CheckBoxPreference notify = find(R.string.preference_key_notify);
		// Unchecking cancels the notification; checking again posts it at once with the icon for
		// the 57% level stored in setUp.
		notify.setChecked(false);
		assertEquals(0, shadowOf(notifications).size());
		notify.setChecked(true);
		assertEquals(R.drawable.notification57,
				shadowOf(notifications).getNotification(R.string.app_id).icon);

		((CheckBoxPreference) find(R.string.preference_key_widget_words)).setChecked(false);
		assertEquals(View.GONE, widgetView(R.id.widget_words).getVisibility());
		((CheckBoxPreference) find(R.string.preference_key_widget)).setChecked(false);
		assertEquals(View.GONE, widgetView(R.id.widget_words_nobackground).getVisibility());
		assertNull(widgetView(R.id.widget_words));
	}

	@Test
	public void systemSkins() {
		assertTrue(systemSkin(0).isChecked());
		ImagePreference skin3 = systemSkin(2);
		// Index 2 is the skin drawn from skin_3 resources; the click must untick the default skin
		// 0 and tick only this one.
		settings.onPreferenceTreeClick(skins, skin3);
		for (int i = 0; i < 4; i++) {
			assertEquals("skin " + i, i == 2, systemSkin(i).isChecked());
		}
		ImageView image = preview().findViewById(R.id.image_preference);
		assertEquals(R.drawable.skin_3, shadowOf(image.getDrawable()).getCreatedFromResId());
		// The stored value is the list index, which BatteryInfoReceiver maps back to images.
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app)
				.getInt(app.getString(R.string.preference_key_system_skin_no), -1));
		ImageView battery = (ImageView) widgetView(R.id.widget_battery);
		// At 57% the level image is frame 11 of the chosen skin, in the widget and again in a
		// freshly built main screen.
		assertEquals(R.drawable.skin_3_11, shadowOf(battery.getDrawable()).getCreatedFromResId());
		BatteryInfo main = Robolectric.buildActivity(BatteryInfo.class).setup().get();
		battery = main.findViewById(R.id.battery);
		assertEquals(R.drawable.skin_3_11, shadowOf(battery.getDrawable()).getCreatedFromResId());

		// Reopened, the screen ticks the stored skin.
		open();
		assertTrue(systemSkin(2).isChecked());
		assertFalse(systemSkin(0).isChecked());
	}

	@Test
	public void addSkinAsksThePickerAndCopiesItsPicture() throws IOException {
		// Unmounted storage makes the add-skin click warn instead of picking, so mounting comes
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A current platform refuses to make a file that any app may write.
		app.getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		click(R.string.preference_key_add_skin);
		IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(CustomedBackground.SELECT_PICTURE, request.requestCode);
		Intent chooser = request.intent;
		Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		// The picker is asked to crop and to write its result to the file below rather than return
		// it as data.
		assertEquals("true", pick.getStringExtra("crop"));
		Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(new File(Environment.getExternalStorageDirectory(),
				"com.talronia.batteryinfo/customed_pic_temp.png").getPath(), output.getPath());

		// The picker gave back nothing usable: the error shows and nothing is recorded.
		shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, null);
		// Nothing was written to the output file, so the copy fails, an alert dialog shows and no
		// path is stored.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(0, AppSettings.getCustomedPathes(app).size());

		addSkin(Color.RED);
		List<String> paths = AppSettings.getCustomedPathes(app);
		assertEquals(1, paths.size());
		File skin = new File(paths.get(0));
		// Copies are named skin_<n>.png by count: the first is skin_0.png and the second, below,
		// skin_1.png.
		assertEquals("skin_0.png", skin.getName());
		assertTrue(skin.exists());
		// The custom group holds two fixed rows before any skin, so one skin makes three;
		// deleteSkin sees it fall back to two.
		assertEquals(3, customSkins().getPreferenceCount());
		addSkin(Color.BLUE);
		assertTrue(AppSettings.getCustomedPathes(app).get(1).endsWith("skin_1.png"));
	}

	@Test
	public void addSkinWithoutStorageWarns() {
		click(R.string.preference_key_add_skin);
		// Without mounted storage no picker starts at all; only the warning dialog appears.
		assertNull(shadowOf(settings).getNextStartedActivityForResult());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.warning_no_sdcard),
				shadowOf(dialog).getMessage().toString());
	}

	/**
	 * Colour expected in the frame around a clipped custom skin; x = 5 lies in that frame, left of
	 * the fill.
	 */
	private static final int GREY = 0xFF9E9E9E;

	@Test
	public void customSkinIsClippedToTheLevelInsideTheFrame() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addSkin(Color.RED);
		ImagePreference row = (ImagePreference) customSkins().getPreference(2);
		// Choosing a custom skin unticks the system skins and turns the custom-skin flag on.
		settings.onPreferenceTreeClick(skins, row);
		assertTrue(row.isChecked());
		assertFalse(systemSkin(0).isChecked());
		assertTrue(AppSettings.isUseCustomedSkin(app));
		assertSame(row.getBitmap(), shown(preview()));
		// The stored skin itself is not clipped: pixel 190 stays red, though at 57% a clipped copy
		// is transparent there.
		assertEquals(Color.RED, row.getBitmap().getPixel(190, 50));

		// At 57% the picture fills the frame's inside up to x = 10 + 0.57 * 183.
		Bitmap widgetPicture = ((BitmapDrawable) ((ImageView) widgetView(R.id.widget_battery))
				.getDrawable()).getBitmap();
		BatteryInfo main = Robolectric.buildActivity(BatteryInfo.class).setup().get();
		Bitmap mainPicture = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.battery))
				.getDrawable()).getBitmap();
		for (Bitmap picture : new Bitmap[] { widgetPicture, mainPicture }) {
			// 10 + 0.57 × 183 ≈ 114.3, so x = 113 is still red and x = 118 is past the fill; the
			// widget and the main screen clip the same way.
			assertEquals(Color.RED, picture.getPixel(11, 50));
			assertEquals(Color.RED, picture.getPixel(113, 50));
			assertEquals(Color.TRANSPARENT, picture.getPixel(118, 50));
			assertEquals(GREY, picture.getPixel(5, 50));
		}

		// Reopening proves the custom choice is read back from storage, not kept in the old
		// activity.
		open();
		assertTrue(((ImagePreference) customSkins().getPreference(2)).isChecked());
		assertFalse(systemSkin(0).isChecked());
	}

	private void deleteAndConfirm() {
		click(R.string.preference_key_delete_skin);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.warning_delete_skin),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets any work posted by the confirm button run before the callers check the
		// result.
		Device.idle(Duration.ZERO);
	}

	@Test
	public void deleteSkin() throws IOException {
		// With no custom skin selected, delete only toasts and opens no dialog.
		click(R.string.preference_key_delete_skin);
		assertEquals(app.getString(R.string.info_no_selected_skin),
				ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		addSkin(Color.RED);
		addSkin(Color.BLUE);
		// Rows 2 and 3 are the red and blue skins, after the two fixed rows.
		ImagePreference blue = (ImagePreference) customSkins().getPreference(3);
		settings.onPreferenceTreeClick(skins, blue);
		File blueFile = new File(AppSettings.getCustomedPathes(app).get(1));

		deleteAndConfirm();
		// Confirming removes the selected skin's file and its stored path, and selects the
		// remaining red skin at index 2.
		assertFalse(blueFile.exists());
		assertEquals(1, AppSettings.getCustomedPathes(app).size());
		assertEquals(3, customSkins().getPreferenceCount());
		ImagePreference red = (ImagePreference) customSkins().getPreference(2);
		assertTrue(red.isChecked());
		assertEquals(Color.RED, shown(preview()).getPixel(20, 50));
		// The stored custom path now names skin_0.png, the red copy.
		assertTrue(AppSettings.getCustomedPath(app).endsWith("skin_0.png"));

		deleteAndConfirm();
		// Deleting the last custom skin turns the custom flag off and falls back to system skin 0
		// and its skin_0 preview.
		assertEquals(0, AppSettings.getCustomedPathes(app).size());
		assertEquals(2, customSkins().getPreferenceCount());
		assertFalse(AppSettings.isUseCustomedSkin(app));
		assertTrue(systemSkin(0).isChecked());
		ImageView image = preview().findViewById(R.id.image_preference);
		assertEquals(R.drawable.skin_0, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
