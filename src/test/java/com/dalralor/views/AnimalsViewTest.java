/*
 * Starting the AnimalsView animation slides the animal image in with a 600 ms animation and a
 * loaded bitmap, and after one second of main-looper time a 500 ms animation replaces it. The test
 * stops the animation at the end.
 */
package com.dalralor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.dalralor.slcq.LocalServer;
import com.dalralor.slcq.R;
import com.dalralor.utils.ScaleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AnimalsViewTest {
    @Test
    public void aTickSlidesAnAnimalInAndTheNextSlidesItOut() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ScaleUtil is set up from the activity before the view is constructed.
        ScaleUtil.getInstance().init(activity);
        AnimalsView view = new AnimalsView(activity, null);
        ImageView animal = view.findViewById(R.id.imageview_animal);
        view.startAnimalAnimate();

        LocalServer.idleUntil(() -> animal.getAnimation() != null);
        Animation in = animal.getAnimation();
        assertEquals(View.VISIBLE, animal.getVisibility());
        assertEquals(600, in.getDuration());
        assertNotNull(((BitmapDrawable) animal.getDrawable()).getBitmap());

        // Moves the main looper clock on by one second so the next tick runs, then waits for a new
        // animation object rather than the first one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LocalServer.idleUntil(() -> animal.getAnimation() != in);
        assertEquals(500, animal.getAnimation().getDuration());
        view.stopAnimalAnimate();
    }
}
