/*
 * Action that always requests a transition to one fixed state, ignoring the event.
 */
package com.dorlatro.fsm;

/**
 * An action that does a transition.
 */
public class FsmTransitionAction
  implements FsmAction
{

  /**
   * Public and mutable; a change takes effect on the next execute call.
   */
  public int targetStateId;

  public FsmTransitionAction(int targetStateId)
  {
    this.targetStateId = targetStateId;
  }

  @Override
  public final FsmTransition execute(FsmEvent<?> e)
  {
    return new FsmTransition(targetStateId);
  }

  @Override
  public final FsmTransition onThrowable(Throwable t, FsmEvent<?> e)
  {
    // Null here means a failure causes no transition.
    return null;
  }

}
