/*
 * Checks that an EventBatcher hands its events to the flush callback in batches of at most two and
 * in the order they were added, a repeated event included. The callback records each non-empty
 * batch and counts down a latch per event, so the test waits up to five seconds for all three
 * before checking.
 */
package jp.lorlevik.fluctsdk.eventlogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventBatcherTest {
    @Test
    public void flushesInBatchesOfAtMostBatchSize() throws Exception {
        List<List<String>> batches = Collections.synchronizedList(new ArrayList<>());
        CountDownLatch seen = new CountDownLatch(3);
        EventBatcher<String> batcher = new EventBatcher<>(200, events -> {
            if (!events.isEmpty()) batches.add(new ArrayList<>(events));
            for (String e : events) seen.countDown();
            return new ArrayList<>();
        }, 2);
        batcher.add("a");
        batcher.add("b");
        // An event equal to one in the first batch waits for the next batch.
        batcher.add("a");
        assertTrue(seen.await(5, TimeUnit.SECONDS));
        List<String> all = new ArrayList<>();
        for (List<String> b : batches) {
            assertTrue(b.size() <= 2);
            all.addAll(b);
        }
        assertEquals(Arrays.asList("a", "b", "a"), all);
    }
}
