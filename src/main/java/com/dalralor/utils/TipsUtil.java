/*
 * Shows short toasts from a string resource or from text, using the application context so no
 * Activity is needed.
 */
package com.dalralor.utils;

import android.widget.Toast;

import com.dalralor.slcq.SlcqDroid;

public class TipsUtil {

	public static void showToast(int resId) {
		Toast.makeText(SlcqDroid.getContext(), resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToast(String text) {
		Toast.makeText(SlcqDroid.getContext(), text, Toast.LENGTH_SHORT).show();
	}
}
