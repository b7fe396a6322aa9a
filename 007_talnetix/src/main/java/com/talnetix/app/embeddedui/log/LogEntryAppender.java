package com.talnetix.app.embeddedui.log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Property;

/**
 * Keeps the recorder's latest log messages (INFO and above) for the log view,
 * newest first.
 */
public class LogEntryAppender extends AbstractAppender {

	public static final int MAX_ENTRIES = 200;

	private static LogEntryAppender instance;

	private final LinkedList<String> entries = new LinkedList<String>();

	private LogEntryAppender() {
		super("EmbeddedUILog", null, null, true, Property.EMPTY_ARRAY);
	}

	/**
	 * Returns the appender, added to the root logger of the current log configuration.
	 */
	public static synchronized LogEntryAppender getInstance() {
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		if (instance == null) {
			instance = new LogEntryAppender();
			instance.start();
		}
		if (!config.getRootLogger().getAppenders().containsKey(instance.getName())) {
			config.addAppender(instance);
			config.getRootLogger().addAppender(instance, Level.INFO, null);
			ctx.updateLoggers();
		}
		return instance;
	}

	public void append(LogEvent event) {
		String line = new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(event.getTimeMillis())) + " "
				+ event.getLevel() + " " + event.getMessage().getFormattedMessage();
		synchronized (entries) {
			entries.addFirst(line);
			if (entries.size() > MAX_ENTRIES) {
				entries.removeLast();
			}
		}
	}

	/**
	 * Returns the kept messages, newest first.
	 */
	public List<String> getEntries() {
		synchronized (entries) {
			return new ArrayList<String>(entries);
		}
	}
}
