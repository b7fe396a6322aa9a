package com.talnetix.tech.timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A delay that lasts its full time: an interrupt does not end it early, it is
 * logged and the thread's interrupt status is set again once the delay is over.
 */
public class SafeDelay {

	public SafeDelay(String name) {
		this.name = name;
	}

	/**
	 * Waits for the given time.
	 *
	 * @param millis time to wait in milliseconds
	 */
	public void delayFor(long millis) {
		boolean interrupted = false;
		long end = System.currentTimeMillis() + millis;
		long remaining = millis;
		while (remaining > 0) {
			try {
				Thread.sleep(remaining);
			} catch (InterruptedException e) {
				logger.debug("Delay " + name + " interrupted, continuing");
				interrupted = true;
			}
			remaining = end - System.currentTimeMillis();
		}
		if (interrupted) {
			Thread.currentThread().interrupt();
		}
	}

	private final String name;

	private static Logger logger = LoggerFactory.getLogger("com.talnetix.tech.timer");
}
