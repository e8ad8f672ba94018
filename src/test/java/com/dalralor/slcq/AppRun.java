/*
 * Keeps its own stack of activities and runs a loop that polls every 20 ms. Each pass lets the
 * main looper run and prints changes to the top screen's title, loading text and latest toast. It
 * pushes any activity the top screen started; when the top finishes, it pops it and delivers its
 * result code to the screen below. The loop stops when the stack empties, two minutes pass, or a
 * parent stays open after a child's result, which it reports together with the files under the
 * resource directory.
 */
package com.dalralor.slcq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.dalralor.utils.FileUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Not a test: the app's start (stubs/run-app.sh). Robolectric is the host: it launches the app from
 * its launcher with the SD card mounted, opens each screen the app starts, hands results back,
 * and prints what each screen shows until it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * Last text printed for each activity, so a screen line is printed only when it changes.
     */
    private final Map<Activity, String> shown = new HashMap<>();
    /**
     * The latest toast already printed, so each toast is printed once.
     */
    private String toast;

    @Test
    public void run() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File sdcard = Environment.getExternalStorageDirectory();
        // The shadowed card reports the host disk's usable space in 4096-byte blocks, capped at
        // Integer.MAX_VALUE because registerStats takes ints. For example, 40 GB gives about 9.8
        // million blocks.
        int blocks = (int) Math.min(Integer.MAX_VALUE, sdcard.getUsableSpace() / 4096);
        ShadowStatFs.registerStats(sdcard, blocks, blocks, blocks);
        Context app = RuntimeEnvironment.getApplication();
        List<Activity> stack = new ArrayList<>();
        stack.add(start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
        // Downloads and unpacking run on other threads, so each pass sleeps briefly first to let
        // them post to the main looper.
        for (long end = System.currentTimeMillis() + 120_000; !stack.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            Activity top = stack.get(stack.size() - 1);
            show(top);
            // getNextStartedActivity consumes the intent, so each started screen is pushed only
            // once.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) {
                stack.add(start(next));
            }
            if (top.isFinishing()) {
                stack.remove(top);
                System.out.println("[" + name(top) + "] finished, result " + shadowOf(top).getResultCode());
                // A finishing screen that started another one hands over to it instead of
                // returning a result, and an empty stack ends the loop.
                if (next != null || stack.isEmpty()) {
                    continue;
                }
                Activity parent = stack.get(stack.size() - 1);
                // Only the result code goes back, with null data; the finished child's intent
                // identifies the request being answered.
                shadowOf(parent).receiveResult(top.getIntent(), shadowOf(top).getResultCode(), null);
                // A parent that stays open after the result is taken as the game screen. For
                // example, GameActivity finishes on any code except RESULT_OK from
                // UpdateResActivity, so only success leaves it open.
                if (!parent.isFinishing()) {
                    System.out.println("Ended on " + name(parent)
                            + ", blank where the game would draw (the cocos2d-x game is not part of this build).");
                    System.out.println("Resources in " + FileUtil.getResourceDir() + ": " + list(new File(FileUtil.getResourceDir()), ""));
                    return;
                }
            }
        }
        System.out.println("Ended without reaching the game.");
    }

    private Activity start(Intent intent) throws ClassNotFoundException {
        System.out.println("Opening " + intent.getComponent().getShortClassName());
        // The component's class is loaded by name, and asSubclass throws if it is not an Activity.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the screen's views exist
        // before show() reads them.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private void show(Activity activity) {
        String text = text(activity, R.id.textview_title) + " | " + text(activity, R.id.textview_loading_content);
        // When both views are missing or empty the text is just " | ", which is printed as a blank
        // screen.
        if (text.equals(" | ")) {
            text = "(blank screen)";
        }
        // put returns the previous text, so equality means nothing changed since the last print.
        if (!text.equals(shown.put(activity, text))) {
            System.out.println("[" + name(activity) + "] " + text);
        }
        String latest = ShadowToast.getTextOfLatestToast();
        if (latest != null && !latest.equals(toast)) {
            System.out.println("[toast] " + latest);
        }
        toast = latest;
    }

    private static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        // Screens without this view contribute an empty string.
        return view == null ? "" : view.getText().toString();
    }

    private static String name(Activity activity) {
        return activity.getClass().getSimpleName();
    }

    private static String list(File dir, String prefix) {
        StringBuilder sb = new StringBuilder();
        // Recurses into folders with a longer prefix, so files appear as relative paths separated
        // by spaces, for example data/same.txt.
        for (File f : dir.listFiles()) {
            sb.append(f.isDirectory() ? list(f, prefix + f.getName() + "/") : prefix + f.getName() + " ");
        }
        return sb.toString();
    }
}
