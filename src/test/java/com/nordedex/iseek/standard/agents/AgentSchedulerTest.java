/*
 * Uses the shared AgentScheduler singleton to check isIdle in three states: nothing scheduled, a
 * job queued with a delayed start, and an immediate job that is running. Two latches hold the
 * running job until the test releases it and then report that it has ended. The test polls
 * afterwards, because the scheduler may report idle only some time after the job's run returns.
 */
package com.nordedex.iseek.standard.agents;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class AgentSchedulerTest {

    /** The scheduler is idle only with no job queued and none running. */
    @Test
    public void idleOnlyWithNothingQueuedOrRunning() throws Exception {
        // The instance is shared, so the first assertion relies on nothing else having been
        // scheduled earlier in the same VM.
        AgentScheduler scheduler = AgentScheduler.getInstance();
        assertTrue(scheduler.isIdle());

        Runnable queued = new Runnable() {
            public void run() {
            }
        };
        // Scheduled with false, the job waits for the start-up delay; unscheduling removes it
        // before it runs, which restores idleness.
        scheduler.schedule(queued, false);
        assertFalse("a queued job waits for the start-up delay", scheduler.isIdle());
        scheduler.unschedule(queued);
        assertTrue(scheduler.isIdle());

        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch finished = new CountDownLatch(1);
        scheduler.schedule(new Runnable() {
            public void run() {
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                finished.countDown();
            }
        }, true);
        assertFalse("an immediate job is running", scheduler.isIdle());
        release.countDown();
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        // Polls every 10 ms for at most 5 seconds, then asserts, so a scheduler that never goes
        // idle fails instead of hanging.
        long end = System.currentTimeMillis() + 5000;
        while (!scheduler.isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(scheduler.isIdle());
    }
}
