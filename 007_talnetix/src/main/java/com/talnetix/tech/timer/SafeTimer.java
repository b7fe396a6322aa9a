package com.talnetix.tech.timer;

import java.util.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A timer whose tasks cannot kill its thread: an exception or error thrown by
 * a {@link SafeTimerTask} is logged and the timer goes on running its tasks.
 */
public class SafeTimer {

	/**
	 * @param isDaemon true to run the timer thread as a daemon
	 * @param name     name of the timer thread
	 */
	public SafeTimer(boolean isDaemon, String name) {
		this.name = name;
		timer = new Timer(name, isDaemon);
	}

	/**
	 * Runs the task once after the delay.
	 */
	public void schedule(SafeTimerTask task, long delay) {
		timer.schedule(task.bind(this), delay);
	}

	/**
	 * Runs the task repeatedly after the delay, the period measured from each run's start
	 * (fixed delay).
	 */
	public void schedule(SafeTimerTask task, long delay, long period) {
		timer.schedule(task.bind(this), delay, period);
	}

	/**
	 * Runs the task repeatedly after the delay at a fixed rate.
	 */
	public void scheduleAtFixedRate(SafeTimerTask task, long delay, long period) {
		timer.scheduleAtFixedRate(task.bind(this), delay, period);
	}

	/**
	 * Removes cancelled tasks from the timer's queue.
	 *
	 * @return the number of tasks removed
	 */
	public int purge() {
		return timer.purge();
	}

	/**
	 * Stops the timer: no task runs any more after the one running now.
	 */
	public void cancel() {
		logger.debug("Timer " + name + " cancelled");
		timer.cancel();
	}

	private final String name;
	private final Timer timer;

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.tech.timer");
}
