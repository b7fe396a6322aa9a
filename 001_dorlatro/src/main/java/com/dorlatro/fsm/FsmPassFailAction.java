/*
 * Action that maps an event to a pass or fail transition. The event argument is cast to T; a cast
 * failure logs and returns failTransition, while any other failure reaching onThrowable logs and
 * goes through fail(). Subclasses override execute(T) and the pass/fail hooks to choose, and
 * either transition may be null, meaning no state change.
 */
package com.dorlatro.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action that causes transitions when passing or failing.
 *
 * Actions may return null (if they wish to not cause a transition),
 * some transition, or the pass or fail transition, which may be null.
 */
public class FsmPassFailAction<T>
  implements FsmAction
{

  private static Logger logger = LoggerFactory.getLogger(FsmPassFailAction.class);

  protected FsmTransition passTransition;

  protected FsmTransition failTransition;

  /**
   * Hook for subclasses; by default it ignores the argument and returns the configured pass
   * transition.
   */
  protected FsmTransition pass(T argument)
  {
    return passTransition;
  }

  protected FsmTransition fail(T argument)
  {
    return failTransition;
  }

  public FsmPassFailAction()
  {
    this(null, null);
  }

  public FsmPassFailAction(FsmTransition passTransition, FsmTransition failTransition)
  {
    this.passTransition = passTransition;
    this.failTransition = failTransition;
  }

  public void setPassTransition(FsmTransition passTransition)
  {
    this.passTransition = passTransition;
  }

  public void setFailTransition(FsmTransition failTransition)
  {
    this.failTransition = failTransition;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final FsmTransition execute(FsmEvent<?> e)
  {
    try
    {
      return execute((T) e.getArgument());
    }
    catch(ClassCastException cce)
    {
      logger.error("Wrong event argument type", cce);
      // Returns the field directly, bypassing fail(), because no typed argument exists to hand it.
      return failTransition;
    }
  }

  /**
   * Default behaviour passes unconditionally.
   */
  public FsmTransition execute(T argument)
  {
    return pass(argument);
  }

  @Override
  @SuppressWarnings("unchecked")
  public final FsmTransition onThrowable(Throwable t, FsmEvent<?> e)
  {
    try
    {
      return onThrowable(t, (T) e.getArgument());
    }
    catch(ClassCastException cce)
    {
      logger.error("Wrong event argument type", cce);
      return failTransition;
    }
  }

  public FsmTransition onThrowable(Throwable t, T argument)
  {
    logger.error("Unexpected", t);
    return fail(argument);
  }

}
