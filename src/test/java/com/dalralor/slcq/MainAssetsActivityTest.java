/*
 * Exercises the launcher screen end to end against LocalServer. Each test serves the version
 * check's answer, builds MainAssetsActivity and runs the main looper until a condition holds. It
 * then checks screens, toasts, dialogs, files on the shadowed card and the requests the server
 * received. setUp gives every test a cleared server, a mounted card and 200 MB free, and tests
 * change these where a case needs it.
 */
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
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class MainAssetsActivityTest {
    /**
     * The path the version check asks. Its answer is JSON with versionCode, downloadUrl and
     * forceUpdate, all as strings.
     */
    private static final String GET_INFO = "/welvaren/service/version/get_info";
    /**
     * The path the APK is fetched from, as named in the served downloadUrl.
     */
    private static final String APK = "/welvaren/slcq.apk";

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        freeMegabytes(200);
    }

    private static void freeMegabytes(int mb) {
        // 256 blocks per megabyte matches 4096-byte blocks, so 200 registers 51200 blocks for
        // total, free and available alike.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), mb * 256, mb * 256, mb * 256);
    }

    private static String versionInfo(String versionCode, String forceUpdate) {
        return "{\"versionCode\":\"" + versionCode + "\",\"downloadUrl\":\""
                + LocalServer.url(APK) + "\",\"forceUpdate\":\"" + forceUpdate + "\"}";
    }

    private static void serveVersion(String versionCode, String forceUpdate) {
        LocalServer.serve(GET_INFO, versionInfo(versionCode, forceUpdate));
    }

    private static String shownText(MainAssetsActivity activity) {
        // The loading text view carries both the launcher's progress text and its card errors.
        return ((TextView) activity.findViewById(R.id.textview_loading_content)).getText().toString();
    }

    /** Creates the launcher and runs the main looper, as the check's thread posts to it, until done says so. */
    private static MainAssetsActivity launch(Predicate<MainAssetsActivity> done) throws InterruptedException {
        MainAssetsActivity activity = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        LocalServer.idleUntil(() -> done.test(activity));
        return activity;
    }

    private static Predicate<MainAssetsActivity> toastIs(int resId) {
        // Compares the latest toast by its text, so the predicate holds while that message is the
        // last one shown.
        return activity -> activity.getString(resId).equals(ShadowToast.getTextOfLatestToast());
    }

    private static boolean dialogShown() {
        // A dialog counts only while it is showing, so one already dismissed does not satisfy a
        // wait.
        return ShadowAlertDialog.getLatestDialog() != null && ShadowAlertDialog.getLatestDialog().isShowing();
    }

    @Test
    public void firstLaunchUnpacksAssetsAndOpensTheGameThenTheNextGoesStraightThere() throws Exception {
        // The same version as installed, so the launcher goes on to copy and unpack the package.
        serveVersion("1.2.5.0", "0");
        MainAssetsActivity first = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        // Waits until the launcher starts its next screen; the assertions below show that copying
        // and unpacking are done by then.
        LocalServer.idleUntil(() -> shadowOf(first).peekNextStartedActivity() != null);

        assertEquals(GameActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());
        // The flag is now set, and the second launch relies on it to skip the unpack.
        assertTrue(SharedPreferenceHelp.getInstance().getParseAssets());
        File zip = new File(FileUtil.getResourceZipDir(), PublishUtil.getZipFileName());
        assertTrue(zip.isFile());
        // A file from the package is in the resource directory, so the zip was unpacked there.
        assertTrue(new File(FileUtil.getResourceDir(), "data/removed.txt").isFile());
        // The local meta exists and lists the package's data/same.txt entry.
        assertTrue(Files.readString(new File(PublishUtil.getLocalMetaPath()).toPath()).contains("data/same.txt,"));
        // The bar is left at 1000 once the work is done.
        assertEquals(1000, ((ProgressBar) first.findViewById(R.id.progressbar_loading_resource)).getProgress());

        // Deleting the copied zip lets the second launch show that it neither needs it nor copies
        // it again.
        assertTrue(zip.delete());
        MainAssetsActivity second = launch(activity -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(GameActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // No new copy was made, because the flag told the launcher the assets were already
        // unpacked.
        assertFalse(zip.exists());
    }

    @Test
    public void refusesWithoutAMountedCardOrWithTooLittleSpace() throws Exception {
        // With the card removed, the launcher stops during onCreate: it shows an error in the
        // loading text and a toast, and sends no request.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainAssetsActivity unmounted = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        assertEquals(unmounted.getString(R.string.err_sdcard1), shownText(unmounted));
        assertEquals(unmounted.getString(R.string.err_sdcard2), ShadowToast.getTextOfLatestToast());
        assertTrue(LocalServer.requests.isEmpty());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 MB free is refused while the 200 MB from setUp is enough, so the launcher's limit
        // lies between the two.
        freeMegabytes(100);
        serveVersion("1.2.5.0", "0");
        // err_sdcard3 is formatted with the free size, here 100.
        MainAssetsActivity full = launch(activity -> activity.getString(R.string.err_sdcard3, 100).equals(shownText(activity)));
        // Exactly one request: the version check ran before the space was judged.
        assertEquals(1, LocalServer.requests.size());
        assertNull(shadowOf(full).getNextStartedActivity());
        // Nothing was copied to the card.
        assertFalse(new File(FileUtil.getResourceZipDir(), PublishUtil.getZipFileName()).exists());
    }

    @Test
    public void newerVersionDownloadsTheApkWithProgressAndAsksToInstallIt() throws Exception {
        // The check waits for its answer off the main thread; one that holds the main thread gets a
        // 500 after 5 s. 1.2.10.0 is newer than the installed 1.2.5.0.
        CountDownLatch answer = new CountDownLatch(1);
        LocalServer.serve(GET_INFO, exchange -> {
            try {
                // await returns false on timeout, which selects the 500.
                boolean released = answer.await(5, TimeUnit.SECONDS);
                LocalServer.respond(exchange, released ? 200 : 500,
                        versionInfo("1.2.10.0", "0").getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        LocalServer.serve(APK, exchange -> {
            // Sends the range asked for, as a server that resumes downloads does.
            byte[] apk = "new apk".getBytes(StandardCharsets.UTF_8);
            String range = exchange.getRequestHeaders().getFirst("Range");
            // A Range header of "bytes=3-" gives from = 3, so the reply is a 206 carrying the last
            // four bytes, " apk".
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
            LocalServer.respond(exchange, from == 0 ? 200 : 206, Arrays.copyOfRange(apk, from, apk.length));
        });
        // Parts left on the card, of an earlier version and of this one: only this one's is resumed.
        File card = Environment.getExternalStorageDirectory();
        Files.writeString(new File(card, "YOUR_CONSUMER_KEY.apk.temp").toPath(), "old");
        Files.writeString(new File(card, "YOUR_CONSUMER_KEY_1.2.10.0.apk.temp").toPath(), "new");
        MainAssetsActivity activity = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        // Runs main tasks one at a time, for up to 500 rounds, until the check's request reaches
        // the server, so that request is known to be waiting before the latch opens.
        for (int i = 0; i < 500 && LocalServer.requests.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        answer.countDown();
        LocalServer.idleUntil(MainAssetsActivityTest::dialogShown);
        // Only one check was made; waiting for the answer did not cause a second request.
        assertEquals(1, LocalServer.requests.stream().filter(r -> r.startsWith(GET_INFO)).count());
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("有最新的软件包哦，亲快下载吧~", shadowOf(notice).getMessage().toString());

        // Accepting starts the download, which shows a dialog with a progress bar and a toast.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog download = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The bar's id comes from com.welvaren.android's resources, not the app's.
        ProgressBar progress = download.findViewById(com.welvaren.android.R.id.progress);
        assertEquals(activity.getString(R.string.tip_new_version), ShadowToast.getTextOfLatestToast());
        // The install intent is started only after the download completes.
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file the intent points at holds the joined parts.
        File apk = new File(install.getData().getPath());
        assertEquals("new apk", Files.readString(apk.toPath()));
        // The bar has moved and the download dialog is closed by the time the install starts.
        assertTrue(progress.getProgress() > 0);
        assertFalse(download.isShowing());
    }

    @Test
    public void laterForcedAndFailedChecksAreReportedAndCheckedAgain() throws Exception {
        serveVersion("1.2.6.0", "0");
        MainAssetsActivity activity = launch(started -> dialogShown());
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Declining a normal update shows a toast and triggers another check.
        notice.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The next check sees the same version as forced.
        serveVersion("1.2.6.0", "1");
        LocalServer.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != notice);
        assertEquals(activity.getString(R.string.tip_update_cancel), ShadowToast.getTextOfLatestToast());
        // Two checks so far: the first one and the one after declining.
        assertEquals(2, LocalServer.requests.size());
        AlertDialog forced = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("亲，由于添加了新的功能，需要下载新的包才能使用哦~", shadowOf(forced).getMessage().toString());

        // The APK path now answers 404, so the forced download fails.
        LocalServer.serve(APK, 404, "missing");
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for a new dialog that carries the same forced message, shown again after the
        // failure.
        LocalServer.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != forced
                && shadowOf(forced).getMessage().equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
        // The failed download is reported as a network error.
        assertEquals(activity.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        assertEquals(3, LocalServer.requests.stream().filter(r -> r.startsWith(GET_INFO)).count());
        // The second-to-last request is the failed APK download, so the third check came after it.
        assertTrue(LocalServer.requests.get(LocalServer.requests.size() - 2).startsWith(APK));

        // A server that ignores the range asked for sends the APK from its start, in place of the part on the card.
        Files.writeString(new File(Environment.getExternalStorageDirectory(), "YOUR_CONSUMER_KEY_1.2.6.0.apk.temp").toPath(), "forced");
        // A plain 200 with the whole body, ignoring any Range header.
        LocalServer.serve(APK, "forced apk");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("forced apk", Files.readString(new File(shadowOf(activity).getNextStartedActivity().getData().getPath()).toPath()));

        // A versionCode of "0" makes the check fail with err_get_info.
        serveVersion("0", "0");
        MainAssetsActivity failing = launch(toastIs(R.string.err_get_info));
        int checks = LocalServer.requests.size();
        // After that failure the launcher checks again on its own, and at least two more requests
        // arrive.
        LocalServer.idleUntil(() -> LocalServer.requests.size() > checks + 1);

        // A 500 from the check is reported as err_upgrade while the retries go on.
        LocalServer.serve(GET_INFO, 500, "down");
        LocalServer.idleUntil(() -> toastIs(R.string.err_upgrade).test(failing));
        // Clearing the toasts means the next wait needs a fresh err_upgrade toast.
        ShadowToast.reset();
        // An empty JSON object is also reported as err_upgrade.
        LocalServer.serve(GET_INFO, "{}");
        LocalServer.idleUntil(() -> toastIs(R.string.err_upgrade).test(failing));

        // A check that lets the launcher go on, with too little space to unpack, ends the retries.
        freeMegabytes(100);
        // An up-to-date answer lets the launcher go on to the space check.
        serveVersion("1.2.5.0", "0");
        LocalServer.idleUntil(() -> failing.getString(R.string.err_sdcard3, 100).equals(shownText(failing)));
    }

    @Test
    public void backAsksBeforeLeaving() {
        serveVersion("1.2.5.0", "0");
        MainAssetsActivity activity = Robolectric.buildActivity(MainAssetsActivity.class).create().get();
        // onKeyDown consumes Back and shows a confirmation dialog instead of finishing.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(activity.getString(R.string.out_of_game), shadowOf(dialog).getMessage().toString());
        // The activity keeps running while the dialog is up.
        assertFalse(activity.isFinishing());
    }
}
