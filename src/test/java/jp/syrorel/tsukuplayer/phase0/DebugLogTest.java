package jp.syrorel.tsukuplayer.phase0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DebugLogTest {

    @Test
    public void snapshotGivesTheNewestMatchingLinesOldestFirstWithinTheBound() {
        for (int i = 0; i < 1500; i++) DebugLog.add(i % 2 == 0 ? "Serve" : "AudioProbe", "line " + i);
        assertEquals(1000, DebugLog.snapshot(5000, DebugLog.Filter.ALL).size());
        List<String> serve = DebugLog.snapshot(2, DebugLog.Filter.SERVE);
        assertTrue(serve.get(0).endsWith("[Serve] line 1496"));
        assertTrue(serve.get(1).endsWith("[Serve] line 1498"));
    }

    @Test
    public void listenersRunAfterEachAddUntilRemoved() {
        AtomicInteger runs = new AtomicInteger();
        Runnable listener = runs::incrementAndGet;
        DebugLog.addListener(listener);
        DebugLog.add("App", "one");
        DebugLog.add("App", "two");
        DebugLog.removeListener(listener);
        DebugLog.add("App", "three");
        assertEquals(2, runs.get());
    }
}
