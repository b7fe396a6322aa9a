package com.dorlatro.fsm;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A composite action that executes a sequence of actions.
 *
 * They may return either null (if they wish to not cause a transition),
 * or an {@link FsmTransition}. The sequence action returns the last
 * non-null transition.
 */
public class FsmActionSequence
  implements FsmAction
{

  private static Logger logger = LoggerFactory.getLogger(FsmActionSequence.class);

  private List<FsmAction> actionSequnce = new LinkedList<FsmAction>();

  public FsmActionSequence() 
  {
  }

  public void add(FsmAction a)
  {
    actionSequnce.add(a);
  }
  
  @Override
  public final FsmTransition execute(FsmEvent<?> e)
  {
    FsmTransition ft = null; 
    // Runs in insertion order; a later non-null transition replaces an earlier one.
    for(FsmAction a : actionSequnce)
    {
      try
      {
        FsmTransition t = a.execute(e);
        if (t != null)
        {
          ft = t;
        }
      }
      catch(Throwable t)
      {
        try
        {
          // The first action that throws ends the sequence with its onThrowable result. If that
          // also throws, it is logged and the next action runs.
          return a.onThrowable(t, e);
        }
        catch(Throwable tt)
        {
          logger.error("Unexpected", tt);
        }
      }
    }
    return ft;
  }
  
  @Override
  public final FsmTransition onThrowable(Throwable t, FsmEvent<?> e)
  {
    // Never reached from execute, which handles every throwable itself.
    return null;
  }

}
