package com.dorlatro.fsm;

/**
 * An event fired at an Fsm: an id that the states switch on,
 * and an optional argument that the actions read.
 */
public class FsmEvent<T>
{

  private final int id;

  private final T argument;

  public FsmEvent(int id)
  {
    this(id, null);
  }

  public FsmEvent(int id, T argument)
  {
    this.id = id;
    this.argument = argument;
  }

  public int getId()
  {
    return id;
  }

  public T getArgument()
  {
    return argument;
  }

  @Override
  public String toString()
  {
    return "FsmEvent[id=" + id + ", argument=" + argument + "]";
  }

}
