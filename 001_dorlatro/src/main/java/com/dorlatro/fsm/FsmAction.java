package com.dorlatro.fsm;

/**
 * Handles an event, returning a transition or null; onThrowable handles execute's failures.
 */
public interface FsmAction
{
  
  FsmTransition execute(FsmEvent<?> e);

  FsmTransition onThrowable(Throwable t, FsmEvent<?> e);

}
