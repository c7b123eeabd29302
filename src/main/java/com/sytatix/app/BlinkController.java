/*
 * Repeats a runnable on the main looper every TICK_MILLIS, from start until stop. The running flag
 * and a tick that posts itself again work together, so that at most one chain of ticks is live at
 * a time.
 */
package com.sytatix.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable on the main thread on a steady tick while started; the screens blink the
 * current-time view with it while playback is paused.
 */
public class BlinkController {
	private static final long TICK_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable runnable;
	private boolean running;

	/**
	 * Checks running before each run, so a tick that is already under way when stop is called
	 * neither runs the runnable nor posts again.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				runnable.run();
				handler.postDelayed(this, TICK_MILLIS);
			}
		}
	};

	public BlinkController(Runnable runnable) {
		this.runnable = runnable;
	}

	/** Starts the tick; a second start while running changes nothing. */
	public void start() {
		if (!running) {
			running = true;
			// A plain post, so the first run comes at once and the blinking shows no delay.
			handler.post(tick);
		}
	}

	/**
	 * Also takes the queued tick off the handler. Clearing the flag alone would not be enough: a
	 * quick stop and start would leave the old tick queued, and it would then run alongside the
	 * new one as a second chain.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
