/*
 * Names the resource package, the installed and downloaded meta files inside FileUtil's resource
 * directory, and the remote meta address read from the manifest.
 */
package com.dalralor.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalralor.slcq.SlcqDroid;

import java.io.File;

/**
 * 资源包及资源服务器的发布配置
 */
public class PublishUtil {

	/**
	 * 拷贝到sdcard的资源包文件名
	 */
	public static String getZipFileName() {
		return "assets.zip";
	}

	/**
	 * 远程meta的地址，取自AndroidManifest.xml中的meta-data "slcq.meta_url"
	 */
	public static String getUrlGetMeta() {
		SlcqDroid context = SlcqDroid.getContext();
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// Bundle.getString gives null when the key is absent; a package lookup failure also
			// returns null below.
			return info.metaData.getString("slcq.meta_url");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 已安装资源的meta
	 */
	public static String getLocalMetaPath() {
		// For example /sdcard/slcq/resources/meta.txt, next to meta_remote.txt.
		return FileUtil.getResourceDir() + File.separator + "meta.txt";
	}

	/**
	 * 下载的远程meta，更新完成后替换本地meta
	 */
	public static String getRemoteMetaPath() {
		return FileUtil.getResourceDir() + File.separator + "meta_remote.txt";
	}
}
