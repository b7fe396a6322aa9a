package com.dorlatro.fsm;

/**
 * Utility class to assist in writing actions.
 */
public class FsmActionUtility<C extends FsmContext<?>>
{

  protected C fsmContext;

  public FsmActionUtility(C fsmContext)
  {
    this.fsmContext = fsmContext;
  }

  /**
   * Fire an event at the Fsm.
   *
   * This allows an action to influence its own fate.
   *
   * This method may be invoked in an Fsm synchronized section,
   * so it cannot be used to synchronously wait for the Fsm to
   * to do something.
   */
  public void fireEvent(FsmEvent<?> e)
  {
    // Runs on the caller's thread. Inside an action the lock is already held, so the event is
    // processed nested and completes before this returns.
    fsmContext.getFsm().processEvent(e);
  }

}
