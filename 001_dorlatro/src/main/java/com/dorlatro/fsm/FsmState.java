package com.dorlatro.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for all the Fsm states in the system.
 *
 * A state contains an entry action, an exit action, and an
 * action, which is the state's response to an event.
 *
 * Some states do not have an action, if no event can cause a transition
 * from that state.
 */
public class FsmState
{

  private static Logger logger = LoggerFactory.getLogger(FsmState.class);

  private int id;
  
  private boolean tranzient;

  protected FsmBasicAction getEntryAction() { return null; }
  
  protected FsmBasicAction getExitAction() { return null; }
  
  protected FsmAction getAction(FsmEvent<?> e) { return null; }
  
  public FsmState(int id) { this(id, false); };
  
  public FsmState(int id, boolean tranzient) { this.id = id; this.tranzient = tranzient;};

  public int getId() { return id; }
  
  public boolean isTransient() { return tranzient; }
  
  /**
   * Failures go to onThrowable, but any transition it returns is discarded. Every throwable is
   * caught here.
   */
  public void enter()
  {
    FsmBasicAction a = getEntryAction();
    if (a == null)
    {
      return;
    }
    try
    {
      // Entry and exit actions receive a null event.
      a.execute(null);
    }
    catch(Throwable t)
    {
      try
      {
        a.onThrowable(t);
      }
      catch(Throwable tt)
      {
        logger.error("Unexpected", tt);
      }
    }
  }
  
  /**
   * Same rules as enter().
   */
  public void exit()
  {
    FsmBasicAction a = getExitAction();
    if (a == null)
    {
      return;
    }
    try
    {
      a.execute(null);
    }
    catch(Throwable t)
    {
      try
      {
        a.onThrowable(t);
      }
      catch(Throwable tt)
      {
        logger.error("Unexpected", tt);
      }
    }
  }

  /**
   * A null action from getAction means this state ignores the event. If the action throws,
   * onThrowable decides, and if that throws too the result is logged and null.
   */
  public FsmTransition processEvent(FsmEvent<?> e)
  {
    FsmAction a = getAction(e);
    if (a == null)
    {
      return null;
    }
    try
    {
      return a.execute(e);
    }
    catch(Throwable t)
    {
      try
      {
        return a.onThrowable(t, e);
      }
      catch(Throwable tt)
      {
        logger.error("Unexpected", tt);
        return null;
      }
    }
  }

}
