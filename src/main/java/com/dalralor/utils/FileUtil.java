/*
 * Builds the card paths for the resources and copies or unpacks files into them, reporting
 * progress to a handler. Both copy methods run synchronously on the calling thread and send one
 * message per step under the caller's what code. The handler's thread receives these messages in
 * order. Errors propagate as IOException after the streams are closed.
 */
package com.dalralor.utils;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dalralor.slcq.SlcqDroid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * sdcard上的资源目录，以及拷贝、解压资源
 */
public class FileUtil {

	/**
	 * assets.zip拷贝到的目录
	 */
	public static String getResourceZipDir() {
		// For example, a card root of /sdcard gives /sdcard/slcq.
		return Environment.getExternalStorageDirectory().getPath() + File.separator + "slcq";
	}

	/**
	 * 资源解压及更新的目录
	 */
	public static String getResourceDir() {
		// Nested under the zip directory, for example /sdcard/slcq/resources.
		return getResourceZipDir() + File.separator + "resources";
	}

	/**
	 * 拷贝apk中的asset文件到destPath，arg1为已拷贝的字节数，arg2为文件大小
	 */
	public static void saveAssetFile(String assetName, String destPath, Handler handler, int what) throws IOException {
		InputStream in = SlcqDroid.getContext().getAssets().open(assetName);
		OutputStream out = null;
		try {
			// available() sets the total that the progress messages report, and copied climbs
			// toward it one buffer at a time.
			int total = in.available();
			File destFile = new File(destPath);
			destFile.getParentFile().mkdirs();
			out = new FileOutputStream(destFile);
			byte[] buf = new byte[8192];
			int copied = 0;
			for (int len; (len = in.read(buf)) != -1;) {
				out.write(buf, 0, len);
				copied += len;
				sendProgress(handler, what, copied, total);
			}
		} finally {
			in.close();
			// out is still null when the destination cannot be opened, so in that case only the
			// asset stream is closed.
			if (out != null)
				out.close();
		}
	}

	/**
	 * 解压zipPath的每一项（包括目录）到outDir，arg1为已解压的项数，arg2为总项数
	 */
	public static void UnZipFolder(String zipPath, String outDir, Handler handler, int what) throws IOException {
		ZipFile zipFile = new ZipFile(zipPath);
		try {
			// size() counts directory entries too, so a zip with one folder and two files sends
			// 1/3, 2/3 and 3/3.
			int total = zipFile.size();
			int done = 0;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				// Entry names are resolved under outDir, which keeps the zip's folder layout.
				File file = new File(outDir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					// A file's folder may have no entry of its own, or that entry may come later,
					// so the parents are created here.
					file.getParentFile().mkdirs();
					InputStream in = zipFile.getInputStream(entry);
					OutputStream out = new FileOutputStream(file);
					try {
						byte[] buf = new byte[8192];
						for (int len; (len = in.read(buf)) != -1;) {
							out.write(buf, 0, len);
						}
					} finally {
						in.close();
						out.close();
					}
				}
				done++;
				// Progress counts entries, not bytes, and each message is sent after its entry is
				// finished.
				sendProgress(handler, what, done, total);
			}
		} finally {
			zipFile.close();
		}
	}

	private static void sendProgress(Handler handler, int what, int done, int total) {
		Message msg = Message.obtain(handler, what);
		msg.arg1 = done;
		msg.arg2 = total;
		handler.sendMessage(msg);
	}
}
