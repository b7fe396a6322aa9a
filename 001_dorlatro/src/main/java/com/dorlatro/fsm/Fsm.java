/*
 * Runs a state machine one event at a time under requestLock: the first event enters state 1,
 * state 2 ignores all events, and a returned transition exits the old state, fires, then enters
 * the target.
 */
package com.dorlatro.fsm;

public abstract class Fsm
{
  
  protected Object requestLock = new Object();

  protected FsmState currentState = null;
  
  protected abstract FsmState getState(int id);

  public void processEvent(FsmEvent<?> e)
  {
    synchronized(requestLock)
    {
      if (currentState == null)
      {
        // 1 is the initial state id
        currentState = getState(1);
        if (currentState == null)
        {
          return;
        }
        currentState.enter();
      }
      // 2 is the terminating state id
      if (currentState.getId() == 2)
      {
        return;
      }
      FsmTransition t = currentState.processEvent(e);
      if (t == null)
      {
        return;
      }
      currentState.exit();
      t.fire();
      FsmState s = getState(t.getTargetStateId());
      s.enter();
      currentState = s;
      if (currentState.isTransient())
      {
        // Monitors are reentrant, so this nested call keeps the lock and feeds the same event to
        // the transient state.
        processEvent(e);
      }
    }
  }
  
}
