/*
 * A preference row that shows an image with a tick mark and never stores a value. The image and
 * the checked state live in fields and are applied to the views when the row is bound. Setters
 * also update the views directly if a bind has already happened. A set bitmap takes precedence
 * over the resource id, and setResId clears the bitmap.
 */
package com.talronia.batteryinfo;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class ImagePreference extends Preference {
	private ImageView image;
	private ImageView tick;
	private Bitmap bitmap;
	private boolean checked = false;
	private int resId = R.drawable.customed;

	public ImagePreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImagePreference);
		// Reads the checked and src attributes from XML, defaulting to unchecked and the customed
		// drawable.
		checked = a.getBoolean(R.styleable.ImagePreference_checked, false);
		resId = a.getResourceId(R.styleable.ImagePreference_src, R.drawable.customed);
		a.recycle();
	}

	public ImagePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.ImagePreference);
		checked = a.getBoolean(R.styleable.ImagePreference_checked, false);
		resId = a.getResourceId(R.styleable.ImagePreference_src, R.drawable.customed);
		a.recycle();
	}

	/**
	 * This constructor reads no attributes, so the field defaults apply.
	 */
	public ImagePreference(Context context) {
		super(context);
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		image = (ImageView) view.findViewById(R.id.image_preference);
		if (bitmap != null) {
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(resId);
		}
		tick = (ImageView) view.findViewById(R.id.image_preference_tick);
		// A disabled row hides the tick completely (GONE), while an unchecked enabled row uses
		// INVISIBLE and keeps its space.
		if (isEnabled()) {
			setChecked(checked);
		} else {
			tick.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
		// Before the first bind the tick is null, so only the field changes; onBindView applies it
		// later.
		if (tick != null) {
			if (checked) {
				tick.setVisibility(View.VISIBLE);
			} else {
				tick.setVisibility(View.INVISIBLE);
			}
		}
	}

	public void setResId(int resId) {
		this.resId = resId;
		this.bitmap = null;
		if (image != null) {
			image.setImageResource(resId);
		}
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		if (image != null) {
			image.setImageBitmap(bitmap);
		}
	}

	public int getResId() {
		return resId;
	}

}
