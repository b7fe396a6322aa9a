/*
 * Process-wide singleton, created at class load, that calls every registered listener's tick every
 * 6000 ms on a single daemon thread, with the first tick immediately. requestLock guards the
 * listener list. Each tick copies the list under the lock and calls listeners outside it, so
 * listeners may add or remove themselves mid-tick, and such changes apply from the next tick.
 */
package com.dorlatro.protocol.hdap.hstrp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class HstrpHeartbeatTimer {
	private static HstrpHeartbeatTimer instance = new HstrpHeartbeatTimer();
	
	private ScheduledExecutorService executorService;
	private List<HstrpHeartbeatTimerListener> listenerList = new LinkedList<HstrpHeartbeatTimerListener>();
	private Object requestLock = new Object();
	private ScheduledFuture<?> actionHandle;

	public static HstrpHeartbeatTimer getInstance() {
		return instance;
	}
	
	private HstrpHeartbeatTimer() {
		Runnable timerTickAction = new Runnable() {
			@Override
			public void run() {
				List<HstrpHeartbeatTimerListener> listeners;
				synchronized (requestLock) {
					listeners = new ArrayList<HstrpHeartbeatTimerListener>(listenerList);
				}
				for (HstrpHeartbeatTimerListener l : listeners) {
					try {
						// Catching everything matters because scheduleAtFixedRate suppresses all
						// later runs once the task throws, and one failing listener would also
						// skip the rest.
						l.hstrpHeartbeatTick();
					} catch (Throwable e) {
						// Ignore
					}
				}
			}
		};
		
		executorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = Executors.defaultThreadFactory().newThread(r);
				// A daemon thread keeps this timer from holding the JVM open at exit.
				t.setDaemon(true);
				return t;
			}
		});
		actionHandle = executorService.scheduleAtFixedRate(timerTickAction, 0, 6000, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Cancels the schedule without interrupting a running tick, then waits up to 12000 ms for
	 * shutdown before forcing it.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			actionHandle.cancel(false);
			executorService.shutdown();
			try {
				if (!executorService.awaitTermination(12000, TimeUnit.MILLISECONDS)) {
					executorService.shutdownNow();
				}
			} catch (InterruptedException e) {
				executorService.shutdownNow();
			}
		} finally {
			super.finalize();
		}
	}
	
	/**
	 * Duplicates, judged by equals, are ignored, so a listener is ticked once per period however
	 * often it is added.
	 */
	public void addListener(HstrpHeartbeatTimerListener l) {
		synchronized (requestLock) {
			if (!listenerList.contains(l)) {
				listenerList.add(l);
			}
		}
	}
	
	/**
	 * Removing a listener that is not registered does nothing.
	 */
	public void removeListener(HstrpHeartbeatTimerListener l) {
		synchronized (requestLock) {
			listenerList.remove(l);
		}
	}


}
