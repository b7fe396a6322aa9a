package com.dorlatro.fsm;

/**
 * A transition to a target state, returned by an action.
 *
 * The Fsm fires the transition after the current state's exit action
 * and before the target state's entry action.
 */
public class FsmTransition
{

  private final int targetStateId;

  public FsmTransition(int targetStateId)
  {
    this.targetStateId = targetStateId;
  }

  public int getTargetStateId()
  {
    return targetStateId;
  }

  /**
   * Called on the way to the target state; does nothing by default.
   */
  public void fire()
  {
  }

}
