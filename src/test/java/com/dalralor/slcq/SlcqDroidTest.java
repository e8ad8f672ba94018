/*
 * Checks under Robolectric that the context from SlcqDroid reports the version name and code the
 * test expects.
 */
package com.dalralor.slcq;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SlcqDroidTest {
    @Test
    public void versionComesFromTheManifest() {
        assertEquals("1.2.5.0", SlcqDroid.getContext().getVersionName());
        assertEquals(1250, SlcqDroid.getContext().getVersionCode());
    }
}
