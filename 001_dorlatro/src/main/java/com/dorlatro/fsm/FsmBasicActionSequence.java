package com.dorlatro.fsm;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A basic action (entry or exit) that executes a sequence of basic actions.
 *
 * A failing action is handed its throwable and the sequence goes on.
 */
public class FsmBasicActionSequence
  extends FsmBasicAction
{

  private static Logger logger = LoggerFactory.getLogger(FsmBasicActionSequence.class);

  private List<FsmBasicAction> actionSequence = new LinkedList<FsmBasicAction>();

  public void add(FsmBasicAction a)
  {
    actionSequence.add(a);
  }

  @Override
  public void execute()
  {
    for(FsmBasicAction a : actionSequence)
    {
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
  }

}
