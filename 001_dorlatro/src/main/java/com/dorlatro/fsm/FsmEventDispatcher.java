package com.dorlatro.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands an event to an Fsm when run, typically from an {@link FsmTimer}.
 */
public class FsmEventDispatcher
  implements Runnable
{

  private static Logger logger = LoggerFactory.getLogger(FsmEventDispatcher.class);

  private final Fsm fsm;

  private final FsmEvent<?> event;

  private volatile boolean suspended;

  public FsmEventDispatcher(Fsm fsm, FsmEvent<?> event)
  {
    this.fsm = fsm;
    this.event = event;
  }

  /**
   * A suspended dispatcher hands no event to the Fsm when run.
   */
  public void setSuspended(boolean suspended)
  {
    this.suspended = suspended;
  }

  @Override
  public void run()
  {
    if (suspended)
    {
      return;
    }
    try
    {
      fsm.processEvent(event);
    }
    catch(Throwable t)
    {
      // a scheduled task that throws is never run again
      logger.error("Unexpected", t);
    }
  }

}
