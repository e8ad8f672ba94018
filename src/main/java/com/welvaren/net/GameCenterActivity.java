/*
 * Hosts a WebView page that opens the game center address and intercepts custom close, logout and
 * notice URLs. It also turns WebView file downloads into background downloads that show progress
 * notifications. The page address comes from the Welvaren singleton, or from the last address
 * saved in preferences when that is absent. Each download runs on its own thread in updateThread,
 * which posts messages keyed by the file's last URL segment to the main-thread handler. That
 * handler updates or removes the matching Notification in the two concurrent maps. A
 * comma-separated list of active download URLs, and a notification id per URL, are kept in private
 * shared preferences so the connectivity receiver can cancel those notifications when the network
 * drops.
 */
package com.welvaren.net;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import com.welvaren.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GameCenterActivity extends Activity {
	/**
	 * Log的TAG
	 */
	private static final String TAG = "Welvaren-GameCenterActivity";
	/**
	 * Name of the private preferences file that holds the saved page URL, the active download list
	 * and one notification id per download URL.
	 */
	private final String PREFER_GAMEDOWN = "gamecenter_down";
	private static String PREFER_DATA_LOCAL_SAVED_URL = "ssjjsylocalurl";
	/**
	 * The value under this key is a list of full download URLs, each followed by a comma, such as
	 * "u1,u2," while two downloads run.
	 */
	private static String PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE = "ssjjsylocaldownloadfile";
	private static String PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE_SIZE = "ssjjsylocaldownloadfilesize";

	/**
	 * 目标地址的名称
	 */
	private String downFileName;
	private Welvaren mWelvaren = Welvaren.getInstance();

	private WebView mWebView;
	private ProgressDialog mSpinner;
	private boolean goBackFlag = false;
	private NotificationManager updateNotificationManager = null;
	/**
	 * Both maps are keyed by the file name taken after the last slash of the download URL, and are
	 * written from download threads and read on the main thread. notfiyMap holds the notification
	 * object and notfiyMapInt holds the id it is posted under.
	 */
	private ConcurrentHashMap<String, Notification> notfiyMap = new ConcurrentHashMap<String, Notification>();
	private ConcurrentHashMap<String, Integer> notfiyMapInt = new ConcurrentHashMap<String, Integer>();
	private NetBroadcastReceiver mNetworkStateReceiver;
	private SharedPreferences pref = null;

	/**
	 * Values of Message.what sent by the download threads and the network receiver to the handler
	 * below.
	 */
	private final int DOWNLOAD_START = 0;
	private final int DOWNLOAD_COMPLETE = 1;
	private final int DOWNLOAD_FALL = 2;
	private final int DOWNLOAD_SUCCESS = 3;

	/**
	 * Created on the activity's main thread, so every notification update and the install launch
	 * run there, whatever thread sent the message. msg.obj is always the map key of the download.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 通知已被移除时忽略重复的消息
			if (notfiyMap.get(msg.obj) == null) {
				return;
			}
			switch (msg.what) {
			case DOWNLOAD_START:
				// Start only sets the ticker text and posts the notification that updateThread
				// built.
				notfiyMap.get(msg.obj).tickerText = (String) msg.obj;
				updateNotificationManager.notify(
						notfiyMapInt.get(msg.obj),
						notfiyMap.get(msg.obj));
				break;
			case DOWNLOAD_COMPLETE:
				// arg1 is the throttled percentage computed in downloadFile, drawn on a bar with
				// maximum 100 and also shown as text.
				notfiyMap
						.get(msg.obj)
						.contentView
						.setProgressBar(
								R.id.update_notification_progressbar, 100,
								msg.arg1, false);
				notfiyMap
						.get(msg.obj).contentView
						.setTextViewText(R.id.update_notification_downname,
								(String) msg.obj);
				notfiyMap.get(msg.obj).contentView.setTextViewText(
						R.id.update_notification_progresstext,
						String.valueOf(msg.arg1) + "%");
				updateNotificationManager.notify(
						notfiyMapInt.get(msg.obj),
						notfiyMap.get(msg.obj));
				break;
			case DOWNLOAD_FALL:
				notfiyMap.get(msg.obj).contentView
						.setTextViewText(
								R.id.update_notification_progresstext,
								"下载中出现网络异常");
				updateNotificationManager.notify(
						notfiyMapInt.get(msg.obj),
						notfiyMap.get(msg.obj));
				// The failure text is posted and then cancelled right away, and both map entries
				// are dropped. Later messages for this key are then ignored by the check at the
				// top.
				updateNotificationManager.cancel(notfiyMapInt
						.get(msg.obj));
				Log.d("ff", "notfiyMapInt.get((String)msg.obj):"
						+ notfiyMapInt.get(msg.obj));
				notfiyMap.remove(msg.obj);
				notfiyMapInt.remove(msg.obj);
				break;
			case DOWNLOAD_SUCCESS:
				// The "file" entry is the path of the saved file set by updateThread. The package
				// installer is opened at once, and the same intent is attached to the notification
				// before it is posted and cancelled.
				Uri uri = Uri.fromFile(new File(msg.getData().getString("file")));
				Intent installIntent = new Intent(Intent.ACTION_VIEW);
				installIntent.setDataAndType(uri,
						"application/vnd.android.package-archive");
				installIntent.setAction(Intent.ACTION_VIEW);
				installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(installIntent);
				PendingIntent updatePendingIntent = PendingIntent
						.getActivity(GameCenterActivity.this, 0,
								installIntent, 0);
				notfiyMap.get(msg.obj).contentIntent = updatePendingIntent;
				notfiyMap.get(msg.obj).contentView.setTextViewText(
						R.id.update_notification_progresstext, "下载成功,点击安装。");
				notfiyMap
						.get(msg.obj).contentView
						.setProgressBar(
								R.id.update_notification_progressbar, 100,
								100, false);
				updateNotificationManager.notify(
						notfiyMapInt.get(msg.obj),
						notfiyMap.get(msg.obj));
				updateNotificationManager.cancel(notfiyMapInt
						.get(msg.obj));
				notfiyMap.remove(msg.obj);
				notfiyMapInt.remove(msg.obj);
				break;
			}
		}
	};

	/**
	 * These accessors read and write single string keys in pref. They need onCreate to have set
	 * pref first, and they return "" when a key was never written. The activity argument is not
	 * used.
	 */
	private String getLocalSavedUrl(Activity activity) {
		String url = pref.getString(PREFER_DATA_LOCAL_SAVED_URL, "");
		DebugUtil.debug("Welvaren-Welvaren", "url:" + url);
		return url;
	}

	private void setLocalSavedUrl(Activity activity, String url) {
		pref.edit().putString(PREFER_DATA_LOCAL_SAVED_URL, url).commit();
		DebugUtil.debug("Welvaren-Welvaren", "url: " + url);
	}

	private String getLocalSavedDownFile(Activity activity) {
		String DownFile = pref
				.getString(PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE, "");
		DebugUtil.debug("Welvaren-Welvaren", "DownFile:" + DownFile);
		return DownFile;
	}

	private void setLocalSavedDownFile(Activity activity, String downfile) {
		pref.edit()
				.putString(PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE, downfile)
				.commit();
		DebugUtil.debug("Welvaren-Welvaren", "DownFile: " + downfile);
	}

	private String getLocalSavedDownFileSize(Activity activity) {
		String downfilesize = pref.getString(
				PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE_SIZE, "");
		DebugUtil.debug("Welvaren-Welvaren", "downfilesize:" + downfilesize);
		return downfilesize;
	}

	private void setLocalSavedDownFileSize(Activity activity,
			String downfilesize) {
		pref.edit()
				.putString(PREFER_DATA_LOCAL_SAVED_DOWN_LOAD_FILE_SIZE,
						downfilesize).commit();
		DebugUtil.debug("Welvaren-Welvaren", "downfilesize: " + downfilesize);
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before anything else touches pref, including the URL fallback further down in
		// this method.
		pref = getSharedPreferences(PREFER_GAMEDOWN, MODE_PRIVATE);
		notfiyMap.clear();
		notfiyMapInt.clear();
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage("加载中...");
		updateNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// The custom title feature has to be requested before setContentView, and the title layout
		// can only be set after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.page_activity);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.title_bar);
		ImageButton btn = (ImageButton) findViewById(R.id.ssjjsyclose);
		btn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				GameCenterActivity.this.finish();
			}
		});

		this.mWebView = (WebView) findViewById(R.id.v_page);
		this.mWebView.setWebViewClient(new WelvarenWebViewClient());
		this.mWebView.setDownloadListener(new GameWebViewDownLoadListener());
		this.mWebView.setVerticalScrollBarEnabled(false);
		this.mWebView.setHorizontalScrollBarEnabled(false);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.mWebView.setVisibility(View.VISIBLE);

		// When getPageRequestUrl returns null and the encoded parameters are empty, string
		// concatenation yields exactly "null?". In that case the last saved URL is loaded, or ""
		// if none was ever saved. Any other value is saved so the next launch has it to fall back
		// on.
		String url = mWelvaren.getPageRequestUrl()
				+ "?"
				+ Utility.encodeUrl(mWelvaren.getPageRequestParams());
		DebugUtil.debug("Welvaren-TestGameCenterActivity", "11111111111111111111:" + url);
		if ("null?".equals(url)) {
			url = getLocalSavedUrl(this);
		} else {
			setLocalSavedUrl(this, url);
		}
		this.mWebView.loadUrl(url);

		// Listens for connectivity changes for the whole life of the activity, so that active
		// downloads can be marked failed when the network drops. This is paired with
		// unregisterReceiver in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateReceiver = new NetBroadcastReceiver();
		registerReceiver(mNetworkStateReceiver, intentFilter);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Back walks the WebView history while it has one and consumes the key. goBackFlag then
		// stops the bind-phone and change-password notices from showing on the page reached by
		// going back.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			goBackFlag = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	/**
	 * Pins the current orientation. When the orientation is neither landscape nor portrait, it
	 * picks landscape if a hardware keyboard is exposed and portrait if it is hidden.
	 */
	@SuppressWarnings("unused")
	private void lockScreen() {
		Configuration config = getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else if (config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		}
	}

	@SuppressWarnings("unused")
	private void unlockScreen() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mSpinner.isShowing()) {
			mSpinner.dismiss();
		}
		mSpinner = null;
		unregisterReceiver(mNetworkStateReceiver);
	}

	private class WelvarenWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true means the WebView does not load the URL itself. Only URLs that fall
			// through to the last branch are loaded normally.
			boolean ret = true;

			DebugUtil.debug(GameCenterActivity.TAG, "Redirect URL3: " + url);
			Bundle values = Utility.parseUrl(url);
			DebugUtil.debug("WelvarenDialog", "shouldOverrideUrlLoading ,values:"
					+ values.toString());
			if (url.startsWith("welvaren://close")) {
				GameCenterActivity.this.finish();
			} else if (url.startsWith("welvaren://logout")) {
				// Confirming logout clears local data through Welvaren, finishes this activity,
				// brings up the home screen and then ends the whole process.
				Builder builder = new Builder(GameCenterActivity.this);
				builder.setMessage("注销帐号后会退出游戏，您确定要注销吗？");
				builder.setTitle("提示");
				builder.setPositiveButton("注销",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								mWelvaren.cleanLocalData(GameCenterActivity.this);
								GameCenterActivity.this.finish();
								dialog.dismiss();
								Intent i = new Intent(Intent.ACTION_MAIN);
								i.addCategory(Intent.CATEGORY_HOME);
								i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								GameCenterActivity.this.startActivity(i);
								android.os.Process.killProcess(android.os.Process
										.myPid());
								System.exit(0);

							}
						});

				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				builder.create().show();
			} else if (url.endsWith("4399://close")) {

				// A URL ending in this alternate close address only steps back one page instead of
				// finishing the activity.
				GameCenterActivity.this.mWebView.goBack();
				goBackFlag = true;
			} else if (url.endsWith("welvaren://bind_phone") && !goBackFlag) {
				Builder builder = new Builder(GameCenterActivity.this);
				builder.setMessage("您已经绑定了手机！");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								goBackFlag = false;
								dialog.dismiss();
							}
						});

				builder.create().show();
			} else {
				ret = false;
			}
			return ret;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Replaces the failed page with an inline HTML notice that loading failed and to try
			// again later.
			String notice1 = "<html><head><meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>"
					+ "<style>html,body,a,img{margin:0;padding:0}</style><body>"
					+ "数据加载失败，请稍后再试..." + "</body></html>";
			GameCenterActivity.this.mWebView.loadDataWithBaseURL(
					"about:blank", notice1, "text/html", "utf-8", null);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			DebugUtil.debug(GameCenterActivity.TAG, "onPageStarted" + " URL: "
					+ url);
			super.onPageStarted(view, url, favicon);

			// The spinner is shown only while the activity is alive, because onDestroy nulls it
			// and a finishing activity cannot show a dialog.
			if (mSpinner != null && GameCenterActivity.this != null
					&& !GameCenterActivity.this.isFinishing()) {
				mSpinner.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			DebugUtil.debug(GameCenterActivity.TAG, "onPageFinished" + " URL: "
					+ url);
			super.onPageFinished(view, url);
			if (mSpinner != null && GameCenterActivity.this != null
					&& !GameCenterActivity.this.isFinishing()) {
				mSpinner.dismiss();
			}

			// A finished page whose URL carries m_type=change_pwd shows a success notice, unless
			// it was reached by going back.
			if (url != null && url.contains("m_type=change_pwd") && !goBackFlag) {
				Builder builder = new Builder(GameCenterActivity.this);
				builder.setMessage("您已经成功修改了密码！");
				builder.setTitle("提示");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								goBackFlag = false;
								dialog.dismiss();
							}
						});

				builder.create().show();
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// Any certificate error stops the load, so such a page goes through the WebView's
			// normal failure path.
			handler.cancel();
		}
	}

	private class NetBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a lost connection is handled; a connectivity change that still leaves the
			// network up does nothing.
			boolean isconnect = Utility.checkNet(context);
			if (isconnect) {
				return;
			} else {
				// Sends one failure message per tracked download. The handler then posts the
				// failure text, cancels the notification and drops the map entries.
				Set<String> key = notfiyMap.keySet();
				for (Iterator<String> it = key.iterator(); it.hasNext();) {
					Message msgfail = handler.obtainMessage();
					msgfail.what = DOWNLOAD_FALL;
					msgfail.obj = it.next();
					handler.sendMessage(msgfail);
				}
				// Also cancels by the ids saved per URL in preferences, which covers notifications
				// whose map entries are gone. Split drops the trailing empty piece after the last
				// comma, but an empty list gives one empty entry, which looks up id 0. The saved
				// list itself is left unchanged here.
				String[] hadFileArray = getLocalSavedDownFile(
						GameCenterActivity.this).split(",");
				if(hadFileArray != null && hadFileArray.length >0){
					for(String fileUrl :hadFileArray){
						updateNotificationManager.cancel(pref.getInt(fileUrl, 0));
					}
				}
			}
		}
	}

	private class GameWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			// Every download the WebView hands over gets its own thread, so downloads can run side
			// by side.
			new Thread(new updateThread(url, userAgent, contentDisposition,
					mimetype, contentLength)).start();
		}
	}

	/**
	 * Runs one download on a worker thread: it registers the download in preferences and the maps,
	 * streams the file to storage, then reports success or failure to the handler.
	 */
	class updateThread implements Runnable {
		private String url;
		private String userAgent;
		private String contentDisposition;
		private String mimetype;
		private long contentLength;
		private String urlName;
		private File savedFile;

		public updateThread(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
			this.mimetype = mimetype;
			this.contentLength = contentLength;
			// For a URL ending in /files/game.apk this gives "game.apk". Two URLs with the same
			// last segment share one map entry, so the second is refused while the first runs.
			this.urlName = url.substring(url.lastIndexOf("/") + 1);
		}

		@Override
		public void run() {
			// 判断所要下载的文件是否在下载列表中（notfiyMap<String, Notification>键值对）
			String hadDownFileString = getLocalSavedDownFile(
					GameCenterActivity.this);
			// A download starts only if its file name is not in the maps and its URL is not
			// already a substring of the saved list. A URL that is a prefix of a saved one
			// therefore counts as present.
			if (!notfiyMap.containsKey(urlName)
					&& !hadDownFileString.contains(url)) {
				// 把要下载的内容加到下载列表中
				hadDownFileString = hadDownFileString.concat(url).concat(",");
				setLocalSavedDownFile(GameCenterActivity.this,
						hadDownFileString);

				Intent updateIntent = new Intent(GameCenterActivity.this,
						GameCenterActivity.class);
				updateIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent updatePendingIntent = PendingIntent
						.getActivity(GameCenterActivity.this, 0, updateIntent,
								0);
				Notification updateNotification = new Notification();
				updateNotification.icon = R.drawable.down_icon;// 通知图标
				// The flag keeps the user from swiping the notification away while it is in
				// progress. The content intent reopens this activity and reuses it if it is on
				// top.
				updateNotification.flags = Notification.FLAG_NO_CLEAR;
				updateNotification.contentView = new RemoteViews(
						getPackageName(), R.layout.notification);
				updateNotification.contentIntent = updatePendingIntent;// 下载通知图标指向
				notfiyMap.put(urlName, updateNotification);
				// The id is the current time truncated to int. It is stored under the full URL in
				// preferences, for the network receiver, and under the file name in the map, for
				// the handler.
				int imapInt = (int) System.currentTimeMillis();
				pref.edit().putInt(url, imapInt).commit();
				notfiyMapInt.put(urlName, imapInt);
				try {
					Message msg = handler.obtainMessage();
					msg.what = DOWNLOAD_START;
					msg.obj = urlName;
					handler.sendMessage(msg);
					// The URL is removed from the saved list whether the download ended well or
					// not. Success requires the byte count to equal the length the WebView
					// reported, so an interrupted stream counts as failure.
					long DownFileSize = downloadFile(url, userAgent,
							contentDisposition, mimetype, contentLength);
					// 下载结束（成功或失败），从下载列表中移除
					String s = getLocalSavedDownFile(GameCenterActivity.this);
					s = s.replace(url + ",", "");
					setLocalSavedDownFile(GameCenterActivity.this, s);
					if (DownFileSize == contentLength) {
						Message msgSUCCESS = handler.obtainMessage();
						msgSUCCESS.what = DOWNLOAD_SUCCESS;
						msgSUCCESS.obj = urlName;
						msgSUCCESS.getData().putString("file", savedFile.getPath());
						handler.sendMessage(msgSUCCESS);
					} else {
						Message msgfail = handler.obtainMessage();
						msgfail.what = DOWNLOAD_FALL;
						msgfail.obj = urlName;
						handler.sendMessage(msgfail);
					}

				} catch (Exception e) {
					// If downloadFile already sent a failure, this second one is ignored because
					// the entries are gone.
					Message msgfail = handler.obtainMessage();
					msgfail.what = DOWNLOAD_FALL;
					msgfail.obj = urlName;
					handler.sendMessage(msgfail);
				}
			}
		}

		private long downloadFile(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			int updateTotalSize = 0;
			long totalSize = 0;
			int downloadCount = 0;
			InputStream is = null;
			FileOutputStream fos = null;
			File fileName = null;
			// The file goes to the external storage root when it is mounted, and otherwise to the
			// app's private files directory. Its name is guessed from the URL, content disposition
			// and MIME type.
			boolean mExternalStorageExist = Environment.getExternalStorageState().equals(
					Environment.MEDIA_MOUNTED);
			String filename = URLUtil.guessFileName(url, contentDisposition,
					mimetype);
			try {
				if (!mExternalStorageExist) {
					fileName = GameCenterActivity.this.getFileStreamPath(filename);
					fos = GameCenterActivity.this.openFileOutput(filename,
							Context.MODE_PRIVATE);
				} else {
					fileName = new File(Environment
							.getExternalStorageDirectory().getPath(), filename);
					fos = new FileOutputStream(fileName);
					GameCenterActivity.this.downFileName = fileName
							.getCanonicalPath();
				}
				// Recorded for run, which passes this path to the handler to launch the installer.
				savedFile = fileName;

				HttpURLConnection conn = (HttpURLConnection) new URL(url)
						.openConnection();

				conn.setDoInput(true);
				// Waits up to 5000 ms to connect. Any status other than 200 skips the read and
				// returns 0 bytes.
				conn.setConnectTimeout(5000);
				conn.connect();
				updateTotalSize = conn.getContentLength();

				if (conn.getResponseCode() == 200) {
					is = conn.getInputStream();
					byte[] buf = new byte[1024];
					for (int len = -1; (len = is.read(buf)) != -1;) {
						Log.d("ff", "notfiyMapIn totalSize： " + totalSize);
						fos.write(buf, 0, len);
						totalSize += len;
						// The first chunk always sends 1%. After that the count rises by one per
						// chunk only while it lags the real percentage by more than one. With
						// 200000 bytes expected and 10240 read, the real value is 5, so 5 - 1 = 4
						// > 1 and the bar moves to 2. A content length of 0 makes the division
						// throw, which lands in the catch.
						if (downloadCount == 0
								|| (int) (totalSize * 100 / updateTotalSize) - 1 > downloadCount) {
							downloadCount += 1;
							Message msg = handler.obtainMessage();
							msg.what = DOWNLOAD_COMPLETE;
							msg.arg1 = downloadCount;
							msg.obj = urlName;
							handler.sendMessage(msg);
						}
					}
					Log.d("ff", "notfiyMapIn totalSize2： " + totalSize);
				}
				return totalSize;
			} catch (Exception e) {
				Log.d("ff", "notfiyMapIn Exception " + e.getMessage());
				// Reports the failure at once. Run then also sees a short byte count and sends a
				// second failure, which the handler ignores.
				Message msgfail = handler.obtainMessage();
				msgfail.what = DOWNLOAD_FALL;
				msgfail.obj = urlName;
				handler.sendMessage(msgfail);
			} finally {
				Log.d("ff", "notfiyMapIn fileName leng: " + fileName.length()
						+ " updateTotalSize:" + updateTotalSize);
				try {
					if (is != null) {
						is.close();
					}
					if (fos != null) {
						fos.close();
					}
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			// Reached only after the catch, returning however many bytes were written before the
			// error.
			return totalSize;
		}
	}

}
