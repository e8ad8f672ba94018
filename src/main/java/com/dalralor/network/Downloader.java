/*
 * Downloads a queue of files one after another on a single background thread. It streams each HTTP
 * response into its local path and reports each file's progress, completion or failure to one
 * handler under one what code. Files must be added with addDownloadFile before start(), because
 * the worker thread then walks the same list. A failed file does not stop the queue: the loop goes
 * on to the next one.
 */
package com.dalralor.network;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * 在自己的线程中依次下载文件，每个文件的状态通过handler以what发送：arg1为2表示下载中，
 * 1表示完成（arg2为文件字节数），0表示失败。
 */
public class Downloader {
	private static final int STATE_FAIL = 0;
	private static final int STATE_FINISH = 1;
	private static final int STATE_DOING = 2;

	private final Handler mHandler;
	private final int mWhat;
	private final boolean mSendProgress;
	private final List<DownloadFileInfo> mDownloadFiles = new ArrayList<DownloadFileInfo>();

	public Downloader(Handler handler, int what, boolean sendProgress) {
		mHandler = handler;
		mWhat = what;
		mSendProgress = sendProgress;
	}

	public void addDownloadFile(DownloadFileInfo info) {
		mDownloadFiles.add(info);
	}

	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (DownloadFileInfo info : mDownloadFiles) {
					download(info);
				}
			}
		}).start();
	}

	private void download(DownloadFileInfo info) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(info.remoteFileUrl).openConnection();
			// Any status other than 200 counts as a failure with size 0, and no file is created.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				send(STATE_FAIL, 0);
				return;
			}
			File file = new File(info.localFilePath);
			// Missing parent directories are created first so that FileOutputStream can open the
			// file.
			file.getParentFile().mkdirs();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(file);
			int size = 0;
			try {
				byte[] buf = new byte[8192];
				for (int len; (len = in.read(buf)) != -1;) {
					out.write(buf, 0, len);
					size += len;
					// With progress on, one message goes out after every read, carrying the
					// running byte count, for example 8192 and then 16384 when full buffers come
					// back.
					if (mSendProgress)
						send(STATE_DOING, size);
				}
			} finally {
				in.close();
				out.close();
			}
			send(STATE_FINISH, size);
		} catch (IOException e) {
			// An I/O error at any step, whether connecting, opening the file or reading, is
			// reported as a failure with size 0.
			e.printStackTrace();
			send(STATE_FAIL, 0);
		} finally {
			// The connection is released on every path, including the early return for a non-200
			// status.
			if (conn != null)
				conn.disconnect();
		}
	}

	private void send(int state, int size) {
		Message msg = Message.obtain(mHandler, mWhat);
		msg.arg1 = state;
		msg.arg2 = size;
		mHandler.sendMessage(msg);
	}

	public static class DownloadFileInfo {
		private String remoteFileUrl;
		private String localFilePath;

		public void setRemoteFileUrl(String remoteFileUrl) {
			this.remoteFileUrl = remoteFileUrl;
		}

		public void setLocalFilePath(String localFilePath) {
			this.localFilePath = localFilePath;
		}
	}
}
