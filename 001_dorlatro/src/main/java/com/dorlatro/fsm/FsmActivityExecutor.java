/*
 * Runs FSM activities on a thread pool that can be replaced through the second constructor and
 * must be shut down by the owner.
 */
package com.dorlatro.fsm;

import com.dorlatro.util.NamedThreadFactory;

import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A Fsm activity executor.
 */
public class FsmActivityExecutor
{

  private ThreadPoolExecutor executor;

  /**
   * Zero core threads and a SynchronousQueue mean each submission runs on an idle thread or a new
   * one, never queued; idle threads exit after 5 seconds.
   */
  public FsmActivityExecutor()
  {
    // Default settings for a threadpool, with user tracable threads.
    executor
    = new ThreadPoolExecutor(
      0,
      Integer.MAX_VALUE,
      5,
      TimeUnit.SECONDS,
      new SynchronousQueue<Runnable>(),
      new NamedThreadFactory("fsm", "activity"));
  }

  public FsmActivityExecutor(ThreadPoolExecutor executor)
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
      // Waits up to 5 seconds for running activities, then interrupts them.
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
    // The returned Future wraps the activity, so its get() yields null; results come through the
    // activity's callbacks.
    return executor.submit(activity);
  }

}
