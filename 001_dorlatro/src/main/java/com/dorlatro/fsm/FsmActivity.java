package com.dorlatro.fsm;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * A class extending an activity executes some action
 * and reports the results of its execution through the
 * onSucceeded() and onThrowable() callbacks.
 *
 * The execute() subclass method runs in a thread, so thread-safe
 * algorithms should be used inside.
 *
 * If an activity wants to be cancellable, it should check isCancelled()
 * within the execute() method.
 */
public abstract class FsmActivity<V>
  extends FutureTask<V>
{

  protected void onScheduled() { }

  protected abstract V execute() throws Exception;

  protected void onCancelled() { }

  protected void onSucceeded(V v) { }

  protected void onThrowable(Throwable t) { }

  /**
   * Adapter handed to FutureTask; its activity field is set after super(), since this cannot be
   * passed during the constructor call.
   */
  private static final class ActivityCallable<V>
    implements Callable<V>
  {

    private FsmActivity<V> activity;

    @Override public V call()
      throws Exception
    {
      // running in thread pool
      activity.onScheduled();
      try
      {
        V result = activity.execute();
        // A cancelled activity returns null without onSucceeded, because onCancelled already ran
        // from cancel().
        if (activity.isCancelled())
        {
          return null;
        }
        activity.onSucceeded(result);
        return result;
      }
      catch(Throwable t)
      {
        activity.onThrowable(t);
        // Errors are wrapped so call() can throw them, while onThrowable still sees the original
        // throwable.
        if (t instanceof Exception)
        {
          throw (Exception) t;
        }
        else
        {
          throw new Exception(t);
        }
      }
    }

  }

  private FsmActivity(ActivityCallable<V> callableAdapter)
  {
    super(callableAdapter);
    callableAdapter.activity = this;
  }

  public FsmActivity()
  {
    this(new ActivityCallable<V>());
  }

  @Override
  public boolean cancel(boolean mayInterruptIfRunning)
  {
    // onCancelled runs only when this call actually cancelled the task, on the cancelling thread.
    boolean r = super.cancel(mayInterruptIfRunning);
    if (r)
    {
      onCancelled();
    }
    return r;
  }

}
