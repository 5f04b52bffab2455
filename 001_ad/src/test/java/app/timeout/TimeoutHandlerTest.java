/*
 * Checks that a TimeoutHandler built with a Clock and a counting listener fires once after its
 * deadline and that cancel then returns false. The test alternates real sleeps with idling
 * Robolectric's main looper until the count moves or 20 s of wall time pass.
 */
package app.timeout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeoutHandlerTest {
    // The deadline is wall-clock time (System.currentTimeMillis), so this waits about 10 s for real.
    @Test
    public void firesOnceAfterDeadlineThenCancelFails() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        long start = System.currentTimeMillis();
        TimeoutHandler handler = new TimeoutHandler(new Clock(), calls::incrementAndGet);
        handler.schedule();
        // The 20 s bound keeps the loop finite; if the listener never fires, the time check still
        // passes and the count assertion fails instead of hanging.
        while (calls.get() == 0 && System.currentTimeMillis() - start < 20000) {
            Thread.sleep(250);
            // Robolectric's main looper is paused, so anything posted to it runs only when the
            // test idles it, here one looper second per pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertTrue(System.currentTimeMillis() - start >= 10000);
        // Five more looper seconds give a second firing a chance to show up, so a count of 1
        // proves once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, calls.get());
        assertFalse(handler.cancel());
    }
}
