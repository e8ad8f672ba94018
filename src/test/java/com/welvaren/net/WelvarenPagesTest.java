/*
 * Drives the Welvaren web pages under Robolectric: GameCenterActivity and PageActivity load the
 * URL set on the Welvaren singleton with its parameters as a query string, act on app links handed
 * to their WebViewClient, and show dialogs or an error page. Downloads start through the WebView's
 * download listener and fetch from the local HTTP server with a progress notification. A download
 * ends in an install intent or, if it fails, with its saved download entry cleared. The helpers
 * reach the shadowed client and listener so tests can call them directly, and the shadowed main
 * looper runs posted work by hand.
 */
package com.welvaren.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalralor.slcq.LocalServer;
import com.welvaren.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelvarenPagesTest {
    /**
     * Only compared with the URLs that the shadowed WebView records as loaded.
     */
    private static final String PAGE = "http://welvaren.test/page";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    /**
     * Shadow of the main looper, used to run posted tasks by hand while the tests wait on
     * downloads.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Takes alternating key and value arguments; a null URL also passes null parameters, which
     * makes the activity load its saved URL. Example: PAGE with m and center loads PAGE?m=center.
     */
    private static GameCenterActivity openGameCenter(String url, String... pairs) {
        WelvarenParameters params = new WelvarenParameters();
        for (int i = 0; i < pairs.length; i += 2) {
            params.add(pairs[i], pairs[i + 1]);
        }
        Welvaren.getInstance().setPageRequest(url, url == null ? null : params);
        return Robolectric.buildActivity(GameCenterActivity.class).setup().get();
    }

    private static WebView webView(android.app.Activity activity) {
        return activity.findViewById(R.id.v_page);
    }

    /**
     * Returns whether the client takes over the URL: true for the app links tested here, false for
     * an ordinary page URL.
     */
    private static boolean open(WebView view, String url) {
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static void startDownload(GameCenterActivity activity, String path, long length) {
        // Calls the download callback with user agent ua, no content disposition, the APK type and
        // the given content length.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(LocalServer.url(path), "ua", null, APK_TYPE, length);
    }

    private static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void gameCenterLoadsTheSetUrlOrTheSavedOneAndCloses() {
        GameCenterActivity first = openGameCenter(PAGE, "m", "center");
        assertEquals(PAGE + "?m=center", shadowOf(webView(first)).getLastLoadedUrl());
        first.findViewById(R.id.ssjjsyclose).performClick();
        assertTrue(first.isFinishing());

        // No URL is set this time, yet the page from the first open loads again with its query.
        GameCenterActivity second = openGameCenter(null);
        assertEquals(PAGE + "?m=center", shadowOf(webView(second)).getLastLoadedUrl());
        assertFalse(open(webView(second), PAGE + "?m=other"));
        assertTrue(open(webView(second), "welvaren://close"));
        assertTrue(second.isFinishing());
    }

    @Test
    public void logoutAsksAndConfirmingClearsWelvarenData() {
        GameCenterActivity activity = openGameCenter(PAGE);
        SharedPreferences infos = activity.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE);
        // Seeds a value so the empty check after logout shows the data was cleared.
        infos.edit().putString("bindphonecancel", "1").commit();
        assertTrue(open(webView(activity), "welvaren://logout"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("注销帐号后会退出游戏，您确定要注销吗？", shadowOf(dialog).getMessage().toString());

        // Confirming ends the process with System.exit: keep this JVM.
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so only exit is blocked.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception the test catches, whether it happens during
                // the click or during idle.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            looper.idle();
        } catch (SecurityException expected) {
        } finally {
            // Removed in finally so later tests run without the manager.
            System.setSecurityManager(null);
        }
        assertTrue(infos.getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pageErrorShowsTheNotice() {
        GameCenterActivity activity = openGameCenter(PAGE);
        // Reports error code -2 for the page; the activity then loads an error page as data with a
        // base URL.
        shadowOf(webView(activity)).getWebViewClient().onReceivedError(webView(activity), -2, "failed", PAGE);
        assertTrue(shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data.contains("数据加载失败"));
    }

    @Test
    public void downloadSavesTheFileShowsItsProgressAndAsksToInstall() throws Exception {
        // The body is ten bytes, which matches the length passed to the download.
        LocalServer.serve("/files/game.apk", "game bytes");
        GameCenterActivity activity = openGameCenter(PAGE);
        startDownload(activity, "/files/game.apk", 10);

        String progress = null;
        // Polls for up to 1000 rounds of 10 ms until an install activity starts. It runs main
        // looper tasks one at a time and reads each notification's progress text after every task,
        // since the notification is gone once the download ends; progress keeps the last text
        // seen.
        for (int i = 0; i < 1000 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            while (!looper.isIdle()) {
                looper.runOneTask();
                for (Notification n : shadowOf(notifications(activity)).getAllNotifications()) {
                    progress = ((TextView) n.contentView.apply(activity, null)
                            .findViewById(R.id.update_notification_progresstext)).getText().toString();
                }
            }
        }
        assertEquals("1%", progress);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(APK_TYPE, install.getType());
        File apk = new File(install.getData().getPath());
        // With storage mounted, the APK lands at the root of external storage under the URL's file
        // name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), "game.apk"), apk);
        assertEquals("game bytes", Files.readString(apk.toPath()));
        // The progress notification is removed once the download is done.
        assertEquals(0, shadowOf(notifications(activity)).size());

        // Without a card the file goes to the app's files, in place of an earlier one, and is installed from there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        File saved = new File(activity.getFilesDir(), "game.apk");
        // An older file at the same path checks that the download replaces it.
        Files.writeString(saved.toPath(), "old");
        startDownload(activity, "/files/game.apk", 10);
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(saved, new File(shadowOf(activity).getNextStartedActivity().getData().getPath()));
        assertEquals("game bytes", Files.readString(saved.toPath()));
    }

    @Test
    public void lostNetworkAndMissingFilesFailTheDownload() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Declares four bytes but sends two, then holds the response for up to 10 s, so the
        // download stays in progress until release.
        LocalServer.serve("/files/slow.apk", exchange -> {
            exchange.sendResponseHeaders(200, 4);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ab".getBytes());
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write("cd".getBytes());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        GameCenterActivity activity = openGameCenter(PAGE);
        startDownload(activity, "/files/slow.apk", 4);
        // One progress notification shows while the download is stuck.
        LocalServer.idleUntil(() -> shadowOf(notifications(activity)).size() == 1);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Removing the active network and sending the connectivity broadcast makes the activity
        // drop the notification.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        looper.idle();
        assertEquals(0, shadowOf(notifications(activity)).size());

        release.countDown();
        SharedPreferences downloads = activity.getSharedPreferences("gamecenter_down", Context.MODE_PRIVATE);
        // The empty default counts a missing key as cleared; no install starts for the failed
        // download.
        LocalServer.idleUntil(() -> downloads.getString("ssjjsylocaldownloadfile", "").isEmpty());
        looper.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A file the server doesn't have fails the download, which can then be asked for again.
        startDownload(activity, "/files/missing.apk", 4);
        // Waits for the request to reach the server and for the saved entry to clear, then for the
        // notification to go.
        LocalServer.idleUntil(() -> LocalServer.requests.contains("/files/missing.apk")
                && downloads.getString("ssjjsylocaldownloadfile", "").isEmpty());
        looper.idle();
        LocalServer.idleUntil(() -> shadowOf(notifications(activity)).size() == 0);
        LocalServer.serve("/files/missing.apk", "abcd");
        // The same URL, now served, downloads and starts an install, so the earlier failure left
        // nothing blocking a new try.
        startDownload(activity, "/files/missing.apk", 4);
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
    }

    @Test
    public void pageLoadsTheUrlAndClosesFromItsTitleBarOrTheBindPhoneCloseLink() {
        WelvarenParameters params = new WelvarenParameters();
        params.add("m", "info");
        Welvaren.getInstance().setPageRequest(PAGE, params);
        // PageActivity loads the set URL with its query and closes from the title bar close
        // button.
        PageActivity page = Robolectric.buildActivity(PageActivity.class).setup().get();
        assertEquals(PAGE + "?m=info", shadowOf(webView(page)).getLastLoadedUrl());
        page.findViewById(R.id.ssjjsyclose).performClick();
        assertTrue(page.isFinishing());

        Welvaren.getInstance().setPageRequest("http://welvaren.test/bind_phone", null);
        // For the bind phone URL there is no close button; the close link stores bindphonecancel
        // as 1 and finishes the page.
        PageActivity bind = Robolectric.buildActivity(PageActivity.class).setup().get();
        assertNull(bind.findViewById(R.id.ssjjsyclose));
        assertTrue(open(webView(bind), "4399://bindphone_close"));
        assertEquals("1", bind.getSharedPreferences("welvaren_infos", Context.MODE_PRIVATE).getString("bindphonecancel", null));
        assertTrue(bind.isFinishing());
    }
}
