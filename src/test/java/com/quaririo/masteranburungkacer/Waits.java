/*
 * Polls a condition every 20 ms for up to 10 seconds, running the caller's step and the main
 * looper before each check, and fails naming what timed out.
 */
package com.quaririo.masteranburungkacer;

import static org.junit.Assert.assertTrue;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits for work on other threads: runs the test's step and the main thread until the condition holds. */
final class Waits {
	private Waits() {
	}

	static void until(String what, Runnable step, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			step.run();
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}
}
