package com.talnetix.tech.timer;

import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A task run by a {@link SafeTimer}. Whatever {@link #run()} throws is logged
 * and does not stop the timer.
 */
public abstract class SafeTimerTask implements Runnable {

	protected SafeTimerTask(String name) {
		this.name = name;
	}

	/**
	 * Sets the timer this task is scheduled on.
	 */
	public void setTimer(SafeTimer timer) {
		this.timer = timer;
	}

	/**
	 * Cancels the task: a repeated task runs no more, a pending one never runs.
	 *
	 * @return true if this prevented one or more runs
	 */
	public boolean cancel() {
		boolean prevented = (timerTask != null) && timerTask.cancel();
		if (timer != null) {
			timer.purge();
		}
		return prevented;
	}

	/**
	 * Wraps this task for the timer's thread.
	 *
	 * @throws IllegalStateException the task was scheduled before
	 */
	synchronized TimerTask bind(SafeTimer safeTimer) {
		if (timerTask != null) {
			throw new IllegalStateException("Task " + name + " already scheduled");
		}
		timer = safeTimer;
		timerTask = new TimerTask() {
			@Override
			public void run() {
				try {
					SafeTimerTask.this.run();
				} catch (Throwable t) {
					logger.error("Task " + name + " failed", t);
				}
			}
		};
		return timerTask;
	}

	private final String name;
	private SafeTimer timer;
	private TimerTask timerTask;

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.tech.timer");
}
