/*
 * Handles user-chosen battery skins kept in a directory on external storage. select empties a
 * temporary PNG and launches an image picker that asks for a cropped result written to that file.
 * copy then re-encodes the temporary image into a given path. createBatteryBitmap draws a saved
 * picture, clipped to the current level, beneath the packaged frame drawable. All sizes are given
 * at medium density and multiplied by getScale.
 */
package com.talronia.batteryinfo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class CustomedBackground {
	/**
	 * Request code for startActivityForResult; the picked result comes back to the calling
	 * activity with it.
	 */
	public static final int SELECT_PICTURE = 10;
	private static final String storage_dir = "com.talronia.batteryinfo";
	private static final String file_prefix = "skin_";
	private static final String TEMP_PATH = "customed_pic_temp.png";
	/**
	 * Picture area and its offset inside the frame, in units at 160 dpi.
	 */
	private static final int fixedHeight = 95;
	private static final int fixedWidth = 183;
	private static final int offsetX = 10;
	private static final int offsetY = 3;

	public static void select(Activity activity) {
		float scale = getScale(activity);
		try {
			// The cropping app must be able to write the result into this file, so it lies on
			// external storage beside the skins rather than world-writable among the app's files
			FileOutputStream out = new FileOutputStream(getTempFile());
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		// Example: at scale 1.5, 183 * 1.5 = 274.5 truncates to 274, plus 18 gives 292; the height
		// is 142 + 10 = 152.
		intent.putExtra("outputX", (int) (fixedWidth * scale) + 18);
		intent.putExtra("outputY", (int) (fixedHeight * scale) + 10);
		intent.putExtra("aspectX", fixedWidth);
		intent.putExtra("aspectY", fixedHeight);
		intent.putExtra("scale", true);
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(getTempFile()));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

		activity.startActivityForResult(Intent.createChooser(intent,
				"Select Picture"), SELECT_PICTURE);
	}

	private static File getTempFile() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				storage_dir);
		// The result of mkdir is ignored; a missing directory only shows up when the file is
		// written.
		dir.mkdir();
		return new File(dir, TEMP_PATH);
	}

	public static File getPath(int i) {
		File dir = new File(Environment.getExternalStorageDirectory(),
				storage_dir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		// For example, getPath(2) gives skin_2.png inside the skin directory.
		return new File(dir, file_prefix + i + ".png");
	}

	public static void deleteNomediaFile() {
		File dir = new File(Environment.getExternalStorageDirectory(),
				storage_dir);
		if (!dir.exists()) {
			dir.mkdir();
		}
		File nomedia = new File(dir, ".nomedia");
		if (nomedia.exists()) {
			nomedia.delete();
		}
	}

	public static void copy(Context context, String path) {
		Bitmap start = BitmapFactory.decodeFile(getTempFile().getAbsolutePath());
		FileOutputStream out = null;
		try {

			out = new FileOutputStream(path);
			// PNG is lossless, so the quality argument 100 has no effect on the output.
			start.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (FileNotFoundException e) {
			// The caller records the skin only when this returns
			throw new RuntimeException(e);
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap createBatteryBitmap(Context context, String path,
			int capacity) {
		// The result takes the size of the packaged frame, and the picture is placed inside it at
		// the scaled offset.
		Bitmap back = BitmapFactory.decodeResource(context.getResources(),
				R.drawable.customed);
		int width = back.getWidth();
		int height = back.getHeight();
		float scale = getScale(context);

		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		Bitmap battery = BitmapFactory.decodeFile(path);

		// When the path does not decode, only the frame is drawn.
		if (battery != null) {
			Matrix matrix = new Matrix();
			matrix.postTranslate(offsetX * scale, offsetY * scale);
			canvas.save();
			// Only the charged part of the custom picture is drawn
			canvas.clipRect(offsetX * scale, offsetY * scale,
					(capacity * fixedWidth * 0.01f + offsetX) * scale,
					(offsetY + fixedHeight) * scale);
			canvas.drawBitmap(battery, matrix, null);
			canvas.restore();
		}
		// Drawn last, so the frame overlays the picture.
		canvas.drawBitmap(back, 0, 0, null);

		return result;
	}

	public static float getScale(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// 160 dpi gives 1.0 and 320 dpi gives 2.0.
		return (float) dm.densityDpi / DisplayMetrics.DENSITY_MEDIUM;
	}
}
