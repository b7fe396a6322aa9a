package com.dorlatro.fsm;

/**
 * Base class of the internal state that an Fsm's actions share.
 */
public class FsmContext<F extends Fsm>
{

  protected final F fsm;

  public FsmContext(F fsm)
  {
    this.fsm = fsm;
  }

  public F getFsm()
  {
    return fsm;
  }

}
