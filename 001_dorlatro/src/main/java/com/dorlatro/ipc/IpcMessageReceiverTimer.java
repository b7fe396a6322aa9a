package com.dorlatro.ipc;

import com.dorlatro.util.NamedThreadFactory;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * IPC message dispatcher timer.
 * The timer is setup on basic execution thread created by the class, but it can also be
 * supplied with an existing executor, so that several timers can share threads.
 * 
 *
 */
public class IpcMessageReceiverTimer {

	/**
	 * Either created here or supplied by the caller. shutdown stops it in both cases, which also
	 * stops any other timer sharing it.
	 */
	private ScheduledThreadPoolExecutor executor;
	
	
	/**
	 * Default class constructor.
	 * Creates a basic one-thread executor.
	 */
	public IpcMessageReceiverTimer() {
		// With one thread, scheduled dispatchers run one at a time, so a long poll delays the
		// others.
		this.executor = new ScheduledThreadPoolExecutor(1,new NamedThreadFactory("ipc", "timer"));
		// On shutdown, pending delayed and periodic tasks are dropped rather than run. A supplied
		// executor keeps its own policies.
		this.executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
		this.executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
	}

	/**
	 * Constructor supplied with an existing scheduling executor.
	 */
	public IpcMessageReceiverTimer(ScheduledThreadPoolExecutor executor) {
		if (executor == null) {
			throw new IllegalArgumentException("No executor");
		}
		this.executor = executor;
	}

	/**
	 * Shutdown the underlying timer "tick" thread.
	 * Terminates the threads used for scheduling event reception.
	 * Once the timer is shut down it cannot be re-started again.
	 */
	public void shutdown() {
		// Disable new tasks from being submitted
	    executor.shutdown();
	    // Running tasks get up to 5 seconds to finish before they are interrupted.
	    try {
	        // Wait a while for existing tasks to terminate
	        if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
	        	// Cancel currently executing tasks
	            executor.shutdownNow();
	        }
	    } catch (InterruptedException e) {
	        // (Re-)Cancel if current thread also interrupted
	    	executor.shutdownNow();
	    }
	}

	/**
	 * Simple timer scheduling method.
	 * Schedule an event to occur at some time in the future.
	 * 
	 * @param msgDispatcher		Message dispatcher containing the reference to the stream.
	 * @param initialDelay		How far to the future before the first polling becomes due
	 * @param unit				Units for the initial delay
	 */
	public ScheduledFuture<?> schedule(IpcMessageDispatcher msgDispatcher, long initialDelay, TimeUnit unit) {
		// Runs once after the delay.
		return executor.schedule(msgDispatcher, initialDelay, unit);
	}

	/**
	 * Timer scheduling method accepting fixed delay.
	 * Schedule an event to occur repeatedly with a fixed delay between executions.
	 * 
	 * @param msgDispatcher		Message dispatcher containing the reference to the stream.
	 * @param initialDelay		How far to the future before the first polling becomes due
	 * @param fixedDelay		Delay between the end of one poll and the start of the next
	 * @param unit				Units for the initial and fixed delays
	 */
	public ScheduledFuture<?> scheduleWithFixedDelay(IpcMessageDispatcher msgDispatcher, long initialDelay, long fixedDelay, TimeUnit unit) {
		// The delay counts from the end of one run, so a slow poll pushes later runs back instead
		// of bunching them.
		return executor.scheduleWithFixedDelay(msgDispatcher, initialDelay, fixedDelay, unit);
	}

	/**
	 * Timer scheduling method accepting fixed rates.
	 * Schedule an event to occur repeatedly at a fixed rate.
	 * 
	 * @param msgDispatcher		Message dispatcher containing the reference to the stream.
	 * @param initialDelay		How far to the future before the first polling becomes due
	 * @param taskPeriod		Period between successive polls
	 * @param unit				Units for the initial delay and the period
	 */
	public ScheduledFuture<?> scheduleAtFixedRate(IpcMessageDispatcher msgDispatcher, long initialDelay, long taskPeriod, TimeUnit unit) {
		// The period counts from each start. A run longer than the period delays the next one
		// rather than overlapping it. A run that throws stops all later runs.
		return executor.scheduleAtFixedRate(msgDispatcher, initialDelay, taskPeriod, unit);
	}
}
