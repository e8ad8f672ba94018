/*
 * Answers device checks for network connection, card mount state and free card space, each read
 * fresh on every call.
 */
package com.dalralor.utils;

import android.os.Environment;
import android.os.StatFs;

import com.dalralor.slcq.SlcqDroid;
import com.welvaren.net.Utility;

public class OtherUtil {

	/**
	 * 当前网络是否已连接
	 */
	public static boolean isNetworkAvailable() {
		return Utility.checkNet(SlcqDroid.getContext());
	}

	/**
	 * sdcard是否已挂载
	 */
	public static boolean isSDcardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * sdcard可用大小（MB）
	 */
	public static long getSDcardAvailableSize() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
		// Free bytes are available blocks times block size, floored to whole megabytes. For
		// example, 51200 blocks of 4096 bytes give 200.
		return statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong() / (1024 * 1024);
	}
}
