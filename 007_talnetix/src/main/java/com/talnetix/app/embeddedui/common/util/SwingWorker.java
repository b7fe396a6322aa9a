package com.talnetix.app.embeddedui.common.util;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a thread of its own, then {@link #finished()} on
 * the event dispatch thread. {@link #get()} waits for the value construct
 * returned.
 */
public abstract class SwingWorker {

	private final String name;
	private Object value;
	private Thread thread;

	/**
	 * @param name the worker thread's name; null for a default name
	 */
	public SwingWorker(String name) {
		this.name = (name == null) ? "SwingWorker" : name;
	}

	/**
	 * Computes the value, on the worker thread.
	 */
	public abstract Object construct();

	/**
	 * Runs on the event dispatch thread after construct has returned.
	 */
	public void finished() {
	}

	public synchronized void start() {
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					setValue(construct());
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished();
						}
					});
				}
			}
		}, name);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Waits for the worker thread to end and returns its value; null when
	 * interrupted or not started.
	 */
	public Object get() {
		Thread t;
		synchronized (this) {
			t = thread;
		}
		if (t == null) {
			return null;
		}
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
		return getValue();
	}

	private synchronized void setValue(Object v) {
		value = v;
	}

	private synchronized Object getValue() {
		return value;
	}
}
