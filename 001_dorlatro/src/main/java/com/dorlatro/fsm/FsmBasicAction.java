package com.dorlatro.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic action doesn't care what the event is to get here.
 * 
 * It just does whatever and stays where it is; only onThrowable
 * may return a transition to another state.
 */
public class FsmBasicAction
  implements FsmAction
{

  private static Logger logger = LoggerFactory.getLogger(FsmBasicAction.class);

  public FsmBasicAction() { }
  
  /**
   * The event is ignored and no transition is ever returned; subclasses override execute().
   */
  @Override
  public final FsmTransition execute(FsmEvent<?> e)
  {
    execute();
    return null;
  }

  public void execute()
  {
  }

  @Override
  public final FsmTransition onThrowable(Throwable t, FsmEvent<?> e)
  {
    return onThrowable(t);
  }
  
  /**
   * Logs and stays by default; override to leave the state on failure.
   */
  public FsmTransition onThrowable(Throwable t)
  {
    logger.error("Unexpected", t);
    return null;
  }

}
