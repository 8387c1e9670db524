/*
 * Repeats a task on the main looper every interval; each tick checks the running flag before it
 * runs the task and posts itself again.
 */
package com.quaririo.masteranburungkacer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start and stop, so the task may
 * touch views.
 */
public class BlinkTimer
{
	private static final long INTERVAL_MILLIS = 500L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable task;
	private boolean running;

	private final Runnable tick = new Runnable()
	{
		@Override
		public final void run()
		{
			if (!running) return;
			task.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	public BlinkTimer(final Runnable task)
	{
		this.task = task;
	}

	/**
	 * A second start while running does not add a second chain of ticks.
	 */
	public void start()
	{
		if (running) return;
		running = true;
		// The first run comes one interval after start, not at once.
		handler.postDelayed(tick, INTERVAL_MILLIS);
	}

	public void stop()
	{
		running = false;
		// Dropping the queued tick as well keeps a quick stop and start from leaving two chains of
		// ticks.
		handler.removeCallbacks(tick);
	}
}
