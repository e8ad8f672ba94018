/*
 * Stores whether assets.zip has been unpacked, in the private preferences file "slcq". A single
 * instance is created lazily, and each call fetches the preferences again from the application
 * context.
 */
package com.dalralor.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalralor.slcq.SlcqDroid;

/**
 * 游戏的本地配置（SharedPreferences）
 */
public class SharedPreferenceHelp {
	private static final String PREFER_NAME = "slcq";
	private static final String KEY_PARSE_ASSETS = "parse_assets";

	private static SharedPreferenceHelp instance;

	public static synchronized SharedPreferenceHelp getInstance() {
		if (instance == null)
			instance = new SharedPreferenceHelp();
		return instance;
	}

	private SharedPreferences getPreferences() {
		return SlcqDroid.getContext().getSharedPreferences(PREFER_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * assets.zip是否已解压到sdcard
	 */
	public boolean getParseAssets() {
		return getPreferences().getBoolean(KEY_PARSE_ASSETS, false);
	}

	public void setParseAssets(boolean parsed) {
		// commit() writes synchronously, so a later getParseAssets() sees the new flag.
		getPreferences().edit().putBoolean(KEY_PARSE_ASSETS, parsed).commit();
	}
}
