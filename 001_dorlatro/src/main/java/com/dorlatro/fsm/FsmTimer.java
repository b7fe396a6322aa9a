/*
 * Schedules FSM work on a scheduled thread pool: activities and event dispatchers can run at once,
 * after a delay, or repeatedly. The owner must call shutdown, which drops pending work and waits
 * up to 5 seconds before interrupting.
 */
package com.dorlatro.fsm;

import com.dorlatro.util.NamedThreadFactory;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A Fsm timer.
 */
public class FsmTimer
{

  private ScheduledThreadPoolExecutor executor;
  
  public FsmTimer()
  {
    // A single thread means scheduled tasks from the default pool never run at the same time as
    // each other.
    executor
    = new ScheduledThreadPoolExecutor(
      1,
      new NamedThreadFactory("fsm", "timer"));
    // After shutdown, delayed and periodic tasks that have not started are discarded instead of
    // run.
    executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    executor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false);
  }
  
  /**
   * A supplied executor keeps its own thread count and shutdown policies.
   */
  public FsmTimer(ScheduledThreadPoolExecutor executor)
  {
    if (executor == null)
    {
      throw new IllegalArgumentException("No executor");
    }
    this.executor = executor;
  }
  
  public void shutdown()
  {
    executor.shutdown();
    try
    {
      if (!executor.awaitTermination(5, TimeUnit.SECONDS))
      {
        executor.shutdownNow();
      }
    }
    catch(InterruptedException e)
    {
      executor.shutdownNow();
    }
  }
  
  public Future<?> submit(FsmActivity<?> activity)
  {
    return executor.submit(activity);
  }

  public Future<?> submit(FsmEventDispatcher eventDispatcher)
  {
    return executor.submit(eventDispatcher);
  }

  public ScheduledFuture<?> schedule(
    FsmEventDispatcher eventDispatcher,
    long initialDelay,
    TimeUnit unit)
  {
    return executor.schedule(eventDispatcher, initialDelay, unit);
  }

  public ScheduledFuture<?> scheduleWithFixedDelay(
    FsmEventDispatcher eventDispatcher,
    long initialDelay,
    long fixedDelay,
    TimeUnit unit)
  {
    // The delay is counted from the end of each run, so a slow run pushes back the next; a run
    // that throws stops later runs.
    return executor.scheduleWithFixedDelay(eventDispatcher, initialDelay, fixedDelay, unit);
  }

  public ScheduledFuture<?> scheduleAtFixedRate(
    FsmEventDispatcher eventDispatcher,
    long initialDelay,
    long taskPeriod,
    TimeUnit unit)
  {
    // The period is counted from each start, so a run longer than the period makes the next start
    // late rather than overlap.
    return executor.scheduleAtFixedRate(eventDispatcher, initialDelay, taskPeriod, unit);
  }

}
