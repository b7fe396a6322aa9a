package com.dorlatro.fsm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic action takes a generic type as an argument.
 *
 * It is up to the recipient to verify the correct type is being handled.
 *
 * The argument is usually supplied as an argument when an event is
 * fired.
 *
 * Actions may return null (if they wish to not cause a transition),
 * or an {@link FsmTransition}.
 */
public class FsmGenericAction<T>
  implements FsmAction
{

  private static Logger logger = LoggerFactory.getLogger(FsmGenericAction.class);

  public FsmGenericAction() { }
  
  /**
   * The cast is unchecked. A mismatch shows up as a ClassCastException when execute(T) is called,
   * or anywhere inside it, and is logged as a wrong argument with no transition.
   */
  @SuppressWarnings("unchecked")
  @Override
  public final FsmTransition execute(FsmEvent<?> e)
  {
    try
    {
      return execute((T) e.getArgument());
    }
    catch(ClassCastException cce)
    {
      logger.error("Wrong event argument type", cce);
    }
    return null;
  }

  public FsmTransition execute(T argument)
  {
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final FsmTransition onThrowable(Throwable t, FsmEvent<?> e)
  {
    try
    {
      return onThrowable(t, (T) e.getArgument());
    }
    catch(ClassCastException cce)
    {
      logger.error("Wrong event argument type", cce);
    }
    return null;
  }
  
  /**
   * Logs and stays by default.
   */
  public FsmTransition onThrowable(Throwable t, T argument)
  {
    logger.error("Unexpected", t);
    return null;
  }

}
