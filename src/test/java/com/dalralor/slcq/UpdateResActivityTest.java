/*
 * Runs the resource update against a local HTTP server: the update activity compares the server's
 * meta.txt with the local one in the resource directory, downloads new and changed files, deletes
 * removed ones, writes check_result.txt and returns a result that GameActivity acts on. Files are
 * listed as path,hash,url lines, and folders as a path ending in a slash with empty fields. Other
 * tests cover retries with the error dialog, the game ending after a failed update, and Downloader
 * failure messages. setUp must run first, since every test uses the resource directory and the
 * server.
 */
package com.dalralor.slcq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;

import com.dalralor.network.Downloader;
import com.dalralor.utils.FileUtil;
import com.dalralor.utils.PublishUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UpdateResActivityTest {
    /**
     * Resource directory from FileUtil, made in setUp; the write and read helpers resolve their
     * paths inside it.
     */
    private File resDir;

    @Before
    public void setUp() throws Exception {
        LocalServer.start();
        // Set before getResourceDir is called, so that call sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resDir = new File(FileUtil.getResourceDir());
        resDir.mkdirs();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(resDir, path);
        // Makes the parent folders so nested paths such as data/same.txt can be written.
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(resDir, path).toPath());
    }

    private static String fileUrl(String path) {
        return LocalServer.url("/res/files/" + path);
    }

    /**
     * Counts the requests the server recorded for one resource path; 0 proves an unchanged file
     * was skipped, and 11 and 12 count the retries.
     */
    private static long requestsFor(String path) {
        return LocalServer.requests.stream().filter(r -> r.equals("/res/files/" + path)).count();
    }

    @Test
    public void updateDownloadsNewAndChangedFilesDeletesRemovedOnesAndReturnsOkToTheGame() throws Exception {
        // Local state: the files same, changed and removed, plus the folder old/, which is also
        // created on disk.
        write("meta.txt", "data/,,\ndata/same.txt,aaa," + fileUrl("data/same.txt") + "\ndata/changed.txt,bbb,"
                + fileUrl("data/changed.txt") + "\ndata/removed.txt,ccc," + fileUrl("data/removed.txt") + "\nold/,,\n");
        write("data/same.txt", "same");
        write("data/changed.txt", "changed v1");
        write("data/removed.txt", "removed");
        new File(resDir, "old").mkdirs();
        // Remote meta keeps same.txt with hash aaa, gives changed.txt hash bbb2, adds new.txt and
        // the folder img/, and drops removed.txt and old/.
        String remoteMeta = "data/,,\ndata/same.txt,aaa," + fileUrl("data/same.txt") + "\ndata/changed.txt,bbb2,"
                + fileUrl("data/changed.txt") + "\ndata/new.txt,ddd," + fileUrl("data/new.txt") + "\nimg/,,\n";
        LocalServer.serve("/res/meta.txt", remoteMeta);
        // Only the changed and new files are served, so a download of same.txt would show up in
        // its request count.
        LocalServer.serve("/res/files/data/changed.txt", "changed v2");
        LocalServer.serve("/res/files/data/new.txt", "new");

        // GameActivity starts the update by itself; its intent is reused so the update result can
        // be handed back to it.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Intent request = shadowOf(game).getNextStartedActivity();
        UpdateResActivity update = Robolectric.buildActivity(UpdateResActivity.class, request).setup().get();
        // Back is consumed and shows a leave prompt; its negative button lets the update carry on
        // until the activity finishes.
        assertTrue(update.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        AlertDialog leave = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(update.getString(R.string.out_of_game), shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        LocalServer.idleUntil(update::isFinishing);

        // The native check: changed, new file, new folder, then the removed ones last first;
        // nothing for the unchanged file and folder.
        assertEquals("0,data/changed.txt," + fileUrl("data/changed.txt") + ",1\n"
                + "1,data/new.txt," + fileUrl("data/new.txt") + ",1\n"
                + "1,img/,,0\n"
                + "2,old/,,0\n"
                + "2,data/removed.txt,,1\n", read("check_result.txt"));
        // Changed and new files now hold the served text, the unchanged one is untouched, and the
        // removed entries are gone from disk.
        assertEquals("changed v2", read("data/changed.txt"));
        assertEquals("new", read("data/new.txt"));
        assertEquals("same", read("data/same.txt"));
        assertFalse(new File(resDir, "data/removed.txt").exists());
        assertFalse(new File(resDir, "old").exists());
        // The remote meta becomes the local one, and no file is left at the remote meta path.
        assertEquals(remoteMeta, read("meta.txt"));
        assertFalse(new File(PublishUtil.getRemoteMetaPath()).exists());
        assertEquals(0, requestsFor("data/same.txt"));

        assertEquals(Activity.RESULT_OK, shadowOf(update).getResultCode());
        // Passing the OK result back keeps the game running.
        shadowOf(game).receiveResult(request, shadowOf(update).getResultCode(), null);
        assertFalse(game.isFinishing());
    }

    @Test
    public void missingFileIsTriedAgainAndPastTenTriesTheErrorDialogOffersToRetry() throws Exception {
        // No local meta: everything the remote one lists is new.
        LocalServer.serve("/res/meta.txt", "data/new.txt,ddd," + fileUrl("data/new.txt") + "\n");
        // Built with no intent from the game.
        UpdateResActivity update = Robolectric.buildActivity(UpdateResActivity.class).setup().get();
        LocalServer.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != null);

        // Eleven requests: the first try and ten more before the error dialog appears.
        assertEquals(11, requestsFor("data/new.txt"));
        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(update.getString(R.string.err_download), shadowOf(error).getMessage().toString());
        // Serving the file now lets the retry from the positive button succeed with one more
        // request, after which the update finishes.
        LocalServer.serve("/res/files/data/new.txt", "new");
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(update::isFinishing);
        assertEquals(12, requestsFor("data/new.txt"));
        assertEquals("new", read("data/new.txt"));

        // A comma in a URI gives a check result line that doesn't parse: the error dialog shows.
        LocalServer.serve("/res/meta.txt", "data/other.txt,eee," + fileUrl("data/other.txt?a,b") + "\n");
        UpdateResActivity malformed = Robolectric.buildActivity(UpdateResActivity.class).setup().get();
        // getLatestDialog still returns the earlier error dialog, so the wait is for a different
        // one.
        LocalServer.idleUntil(() -> ShadowAlertDialog.getLatestDialog() != error);
        AlertDialog checkError = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(malformed.getString(R.string.err_download), shadowOf(checkError).getMessage().toString());
    }

    @Test
    public void gameEndsWhenTheUpdateDoesNotSucceed() {
        // The game starts the update as soon as it is set up; a cancelled result makes the game
        // finish.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        Intent request = shadowOf(game).getNextStartedActivity();
        assertEquals(UpdateResActivity.class.getName(), request.getComponent().getClassName());
        shadowOf(game).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(game.isFinishing());
    }

    @Test
    public void downloaderReportsFailuresWithoutWritingAFile() throws Exception {
        LocalServer.serve("/res/broken", 500, "error");
        List<Message> messages = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copies the message, since the looper recycles the one passed in once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // Each failure must reach the handler as one message whose what is the 7 given here and
        // whose arg1 is 0.
        Downloader downloader = new Downloader(handler, 7, true);
        // One URL answers 500 and the other points at port 1 on the loopback address, where
        // nothing is expected to listen; both save to the same local path.
        for (String url : new String[] {LocalServer.url("/res/broken"), "http://127.0.0.1:1/closed"}) {
            Downloader.DownloadFileInfo info = new Downloader.DownloadFileInfo();
            info.setRemoteFileUrl(url);
            info.setLocalFilePath(new File(resDir, "broken").getPath());
            downloader.addDownloadFile(info);
        }
        downloader.start();
        LocalServer.idleUntil(() -> messages.size() == 2);

        for (Message msg : messages) {
            assertEquals(7, msg.what);
            assertEquals(0, msg.arg1);
        }
        assertFalse(new File(resDir, "broken").exists());
    }
}
