package com.dorlatro.util;

import org.slf4j.Logger;

/**
 * Logging with a tag (session, call or stream id) in front of the message,
 * so that the lines of one session can be picked out of a busy log.
 */
public final class LogUtility {

	private LogUtility() {
	}

	private static String format(final Object tag, final String message) {
		return "[" + tag + "] " + message;
	}

	public static void debug(final Logger logger, final Object tag, final String message) {
		if (logger.isDebugEnabled()) {
			logger.debug(format(tag, message));
		}
	}

	public static void debug(final Logger logger, final Object tag, final String message, final Throwable t) {
		if (logger.isDebugEnabled()) {
			logger.debug(format(tag, message), t);
		}
	}

	public static void warn(final Logger logger, final Object tag, final String message) {
		logger.warn(format(tag, message));
	}

	public static void warn(final Logger logger, final Object tag, final String message, final Throwable t) {
		logger.warn(format(tag, message), t);
	}

	public static void error(final Logger logger, final Object tag, final String message) {
		logger.error(format(tag, message));
	}

	public static void error(final Logger logger, final Object tag, final String message, final Throwable t) {
		logger.error(format(tag, message), t);
	}

}
