/*
 * Holds the screen size and a width-based scale, shared through one lazily created instance. init
 * must run with an Activity before the getters are used; until then they return 0.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸及相对于960x640设计尺寸的缩放比例
 */
public class ScaleUtil {
	private static final float DESIGN_WIDTH = 960f;

	private static ScaleUtil instance;

	private int mScreenWidth;
	private int mScreenHeight;
	private float mScale;

	public static synchronized ScaleUtil getInstance() {
		if (instance == null)
			instance = new ScaleUtil();
		return instance;
	}

	public void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
		// Only the width drives the scale: a screen 1280 pixels wide gives 1280/960, about 1.33.
		mScale = mScreenWidth / DESIGN_WIDTH;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}

	public float getScale() {
		return mScale;
	}
}
