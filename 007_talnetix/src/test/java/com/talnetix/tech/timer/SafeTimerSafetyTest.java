package com.talnetix.tech.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * T10: a SafeTimer keeps running after its task throws, a cancelled task runs no
 * more, a cancelled timer takes no tasks; a SafeDelay lasts its full time when
 * interrupted.
 */
public class SafeTimerSafetyTest {

	@Test(timeout = 10000)
	public void keepsRunningAfterThrowsAndStopsOnCancel() throws Exception {
		SafeTimer timer = new SafeTimer(true, "T10 timer");
		try {
			AtomicInteger runs = new AtomicInteger();
			CountDownLatch threeRuns = new CountDownLatch(3);
			SafeTimerTask thrower = new SafeTimerTask("thrower") {
				@Override
				public void run() {
					runs.incrementAndGet();
					threeRuns.countDown();
					throw new IllegalStateException("task failure");
				}
			};
			timer.schedule(thrower, 0, 20);
			assertTrue(threeRuns.await(5, TimeUnit.SECONDS));

			CountDownLatch later = new CountDownLatch(1);
			timer.schedule(new SafeTimerTask("later") {
				@Override
				public void run() {
					later.countDown();
				}
			}, 0);
			assertTrue(later.await(5, TimeUnit.SECONDS));

			thrower.cancel();
			int runsAtCancel = runs.get();
			Thread.sleep(200);
			assertEquals(runsAtCancel, runs.get());
		} finally {
			timer.cancel();
		}
		try {
			timer.schedule(new SafeTimerTask("refused") {
				@Override
				public void run() {
				}
			}, 0);
			fail("a cancelled timer took a task");
		} catch (IllegalStateException expected) {
		}
	}

	@Test(timeout = 5000)
	public void delayLastsThroughInterrupt() {
		long start = System.currentTimeMillis();
		Thread.currentThread().interrupt();
		new SafeDelay("T10 delay").delayFor(200);
		long elapsed = System.currentTimeMillis() - start;
		assertTrue(Thread.interrupted());
		assertTrue("elapsed " + elapsed, elapsed >= 200);
	}
}
