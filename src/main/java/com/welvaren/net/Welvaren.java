package com.welvaren.net;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

/**
 * The Welvaren SDK's shared entry point: its configuration, the version check, the page that
 * GameCenterActivity and PageActivity show, and requests to the Welvaren server, whose base URL
 * is the application's meta-data "welvaren.server".
 */
public class Welvaren {
	private static final String SERVER_META_DATA = "welvaren.server";

	private static Welvaren instance;

	private String mGameId;
	private String mServerId;
	private String mConsumerKey;
	private String mConsumerSecret;
	private String mPageRequestUrl;
	private WelvarenParameters mPageRequestParams;
	private Token mAccessToken;

	/**
	 * Created on first use; every caller shares its settings and token.
	 */
	public static synchronized Welvaren getInstance() {
		if (instance == null)
			instance = new Welvaren();
		return instance;
	}

	public void setGameId(String gameId) {
		mGameId = gameId;
	}

	public void setServerId(String serverId) {
		mServerId = serverId;
	}

	public void setupConsumerConfig(String consumerKey, String consumerSecret) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
	}

	/**
	 * Checks the version on the caller's message queue, so that a listener that calls
	 * versionUpdate again retries after the current check instead of inside it.
	 */
	public void versionUpdate(final Activity activity, final WelvarenVersionUpdateListener listener,
			final String clientId) {
		// Read here, so a package that can't be found throws from versionUpdate itself rather than
		// later on the queue.
		final String server = getServer(activity);
		// new Handler() needs a Looper on the calling thread.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				// A new UpdateManager for each check.
				new UpdateManager(activity, listener, server).checkUpdateInfo(clientId);
			}
		});
	}

	/**
	 * The page that GameCenterActivity and PageActivity show next: a URL without a query, and the
	 * parameters appended to it.
	 */
	public void setPageRequest(String url, WelvarenParameters params) {
		// Kept as passed; changes the caller makes afterwards show up in the next page request.
		mPageRequestUrl = url;
		mPageRequestParams = params;
	}

	public String getPageRequestUrl() {
		return mPageRequestUrl;
	}

	public WelvarenParameters getPageRequestParams() {
		return mPageRequestParams;
	}

	/**
	 * Clears what Welvaren keeps on the device.
	 */
	public void cleanLocalData(Context context) {
		// Only the "welvaren_infos" preferences and the in-memory token are cleared; the game's
		// "slcq" preferences stay.
		context.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).edit().clear().commit();
		mAccessToken = null;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}

	public String request(Context context, String graphPath, WelvarenParameters params, String httpMethod,
			Token token) throws WelvarenException {
		// graphPath is appended as is, so it needs its own leading "/" when the server value has
		// no trailing one.
		return Utility.openUrl(context, getServer(context) + graphPath, httpMethod, params, token);
	}

	private static String getServer(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return info.metaData.getString(SERVER_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			// Unlike PublishUtil.getUrlGetMeta, which returns null, a package that can't be found
			// is an error here.
			throw new IllegalStateException(e);
		}
	}
}
