/*
 * Checks that one SynchronizedExecutor can be reused. waitForEndWithTimeout runs the action and
 * blocks until reportEnd supplies a value or the timeout passes, and a report that arrives after a
 * timeout goes to the late-arrived listener instead. Every case runs twice, so state left over
 * from one wait would show in the next.
 */
package com.evsalia.net.rs1.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SynchronizedExecutorTest {

    @Test
    public void endsOnReportOrTimeoutAndHandsLateReportsOn_onEachUseOfOneExecutor() {
        final SynchronizedExecutor<String> executor = new SynchronizedExecutor<>();
        final List<String> late = Collections.synchronizedList(new ArrayList<String>());
        executor.setOnLateArrivedListener(late::add);

        for (int use = 1; use <= 2; use++) {
            SynchronizedExecutor.Result<String> result = executor.waitForEndWithTimeout(
                    () -> new Thread(() -> executor.reportEnd("from another thread")).start(), 10000);
            assertTrue(result.success);
            assertEquals("from another thread", result.value);

            long start = System.currentTimeMillis();
            result = executor.waitForEndWithTimeout(() -> { }, 300);
            // 250 rather than 300 leaves slack for timer granularity while still showing that the
            // wait lasted about the whole timeout.
            assertTrue(System.currentTimeMillis() - start >= 250);
            assertFalse(result.success);
            assertNull(result.value);

            executor.reportEnd("after the timeout");
            // Each use adds exactly one late report, so after use 2 the list holds two entries.
            assertEquals(use, late.size());
            assertEquals("after the timeout", late.get(use - 1));

            start = System.currentTimeMillis();
            // reportEnd is called synchronously from within the action, and ending well under the
            // 10 s timeout shows that such an early report is not lost.
            result = executor.waitForEndWithTimeout(() -> executor.reportEnd("at once"), 10000);
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertTrue(result.success);
            assertEquals("at once", result.value);
        }
    }
}
