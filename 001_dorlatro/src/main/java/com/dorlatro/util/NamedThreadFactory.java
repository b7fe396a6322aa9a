package com.dorlatro.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A thread factory that names its threads "group-role-N", optionally as daemons.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final boolean daemon;
	private final AtomicInteger count = new AtomicInteger();
	private int priority = Thread.NORM_PRIORITY;

	public NamedThreadFactory(final String group, final String role) {
		this(group, role, false);
	}

	public NamedThreadFactory(final String group, final String role, final boolean daemon) {
		this.prefix = group + "-" + role + "-";
		this.daemon = daemon;
	}

	public void setPriority(final int priority) {
		this.priority = priority;
	}

	@Override
	public Thread newThread(final Runnable r) {
		final Thread t = new Thread(r, prefix + count.incrementAndGet());
		t.setDaemon(daemon);
		t.setPriority(priority);
		return t;
	}

}
