package com.dalralor.slcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalralor.database.SharedPreferenceHelp;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.PublishUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainAssetsActivityTest {
    private static final String GET_INFO = "/welvaren/service/version/get_info";
    private static final String APK = "/welvaren/slcq.apk";

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeMegabytes(200);
    }

    private static void freeMegabytes(int mb) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    private static void serveVersion(String versionCode, String forceUpdate) {
        LocalServer.serve(GET_INFO, "{\"versionCode\":\"" + versionCode + "\",\"downloadUrl\":\""
                + LocalServer.url(APK) + "\",\"forceUpdate\":\"" + forceUpdate + "\"}");
    }

    private static String shownText(MainAssetsActivity activity) {
        return ((TextView) activity.findViewById(R.id.textview_loading_content)).getText().toString();
    }

    /**
     * Creates the launcher and runs the main looper's tasks one at a time until done says so: a
     * failed check posts the next one, so the looper never goes idle.
     */
    private static MainAssetsActivity launch(BooleanSupplier done) {
        MainAssetsActivity activity = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
        return activity;
    }

    private static BooleanSupplier toastIs(int resId) {
        return () -> SlcqDroid.getContext().getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean dialogShown() {
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    @Test
    public void firstLaunchUnpacksAssetsAndOpensTheGameThenTheNextGoesStraightThere() throws Exception {
        serveVersion("1.2.5.0", "0");
        MainAssetsActivity first = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        LocalServer.idleUntil(() -> shadowOf(first).peekNextStartedActivity() != null);

        assertEquals(GameActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        assertTrue(SharedPreferenceHelp.getInstance().getParseAssets());
        File zip = new File(FileUtil.getResourceZipDir(), PublishUtil.getZipFileName());
        assertTrue(zip.isFile());
        assertTrue(new File(FileUtil.getResourceDir(), "data/removed.txt").isFile());
        assertTrue(Files.readString(new File(PublishUtil.getLocalMetaPath()).toPath()).contains("data/same.txt,"));
        assertEquals(1000, ((ProgressBar) first.findViewById(R.id.progressbar_loading_resource)).getProgress());

        assertTrue(zip.delete());
        MainAssetsActivity second = launch(() -> LocalServer.requests.size() == 2);
        assertEquals(GameActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertFalse(zip.exists());
    }

    @Test
    public void refusesWithoutAMountedCardOrWithTooLittleSpace() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainAssetsActivity unmounted = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        assertEquals(unmounted.getString(R.string.err_sdcard1), shownText(unmounted));
        assertEquals(unmounted.getString(R.string.err_sdcard2), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalServer.requests.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeMegabytes(100);
        serveVersion("1.2.5.0", "0");
        MainAssetsActivity full = launch(() -> LocalServer.requests.size() == 1);
        assertEquals(full.getString(R.string.err_sdcard3, 100), shownText(full));
        assertNull(shadowOf(full).getNextStartedActivity());
        assertFalse(new File(FileUtil.getResourceZipDir(), PublishUtil.getZipFileName()).exists());
    }

    @Test
    public void newerVersionDownloadsTheApkWithProgressAndAsksToInstallIt() throws Exception {
        serveVersion("1.2.6.0", "0");
        LocalServer.serve(APK, "new apk");
        MainAssetsActivity activity = launch(MainAssetsActivityTest::dialogShown);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("有最新的软件包哦，亲快下载吧~", shadowOf(notice).getMessage().toString());

        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ProgressBar progress = download.findViewById(com.welvaren.android.R.id.progress);
        assertEquals(activity.getString(R.string.tip_new_version), ShadowToast.getTextOfLatestToast());
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        assertEquals("new apk", Files.readString(apk.toPath()));
        assertTrue(progress.getProgress() > 0);
        assertFalse(download.isShowing());
    }

    @Test
    public void laterForcedAndFailedChecksAreReportedAndCheckedAgain() throws Exception {
        serveVersion("1.2.6.0", "0");
        MainAssetsActivity activity = launch(MainAssetsActivityTest::dialogShown);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        serveVersion("1.2.6.0", "1");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.tip_update_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(2, LocalServer.requests.size());
        AlertDialog forced = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("亲，由于添加了新的功能，需要下载新的包才能使用哦~", shadowOf(forced).getMessage().toString());

        LocalServer.serve(APK, 404, "missing");
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(() -> LocalServer.requests.stream().filter(r -> r.startsWith(GET_INFO)).count() == 3);
        assertEquals(activity.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalServer.requests.get(LocalServer.requests.size() - 2).startsWith(APK));

        serveVersion("0", "0");
        launch(toastIs(R.string.err_get_info));
        int checks = LocalServer.requests.size();
        launch(() -> LocalServer.requests.size() > checks + 1);

        LocalServer.serve(GET_INFO, 500, "down");
        launch(toastIs(R.string.err_upgrade));
    }

    @Test
    public void backAsksBeforeLeaving() {
        serveVersion("1.2.5.0", "0");
        MainAssetsActivity activity = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.out_of_game), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }
}
