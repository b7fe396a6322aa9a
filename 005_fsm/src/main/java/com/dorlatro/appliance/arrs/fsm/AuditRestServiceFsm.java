/*
 * Drives the audit REST service through three states: initial (id 1), active and broken. In the
 * initial state a start event runs ActivateAuditRestServiceAction, which leads to active on pass
 * and to broken on fail. Active goes back to state 1 on shutdown, terminate or licence expiry.
 * Broken goes back to state 1 on shutdown or terminate, and on a config update it retries
 * activation toward active. Initial and broken both supply DeactivateAuditRestServiceAction as
 * their entry action, and every action shares the one AuditRestServiceFsmContext built in the
 * constructor.
 */
package com.dorlatro.appliance.arrs.fsm;

import com.dorlatro.appliance.arrs.AuditRestServiceConfiguration;
import com.dorlatro.fsm.Fsm;
import com.dorlatro.fsm.FsmAction;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmState;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.fsm.FsmTransitionAction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditRestServiceFsm
	extends Fsm
{
	private static Logger logger = LoggerFactory.getLogger(AuditRestServiceFsm.class);

	/**
	 * State ids and event ids are matched in separate places, getState and getAction.
	 * ACTIVE_STATE_ID and START_EVENT_ID both being 1025 therefore does not clash.
	 */
	private static final int ACTIVE_STATE_ID = 1025;
	private static final int BROKEN_STATE_ID = 1026;

	public static final int START_EVENT_ID = 1025;
	public static final int SHUTDOWN_EVENT_ID = 1026;
	public static final int TERMINATE_EVENT_ID = 1027;
	public static final int CONFIG_UPDATE_EVENT_ID = 1028;
	public static final int LICENCE_EXPIRY_EVENT_ID = 1029;

	private AuditRestServiceFsmContext fsmContext;

	private class InitialState
		extends FsmState
	{
		public InitialState()
		{
			super(1);
		}

		protected FsmBasicAction getEntryAction()
		{
			logger.info("Audit REST Service in INITIAL state");

			// Running deactivation on entry releases whatever an earlier active period left in the
			// context. With nothing set up, it has nothing to release.
			return new DeactivateAuditRestServiceAction(fsmContext);
		}

		protected FsmAction getAction(FsmEvent e)
		{
			switch (e.getId())
			{
			case START_EVENT_ID:
				return new ActivateAuditRestServiceAction(fsmContext, new FsmTransition(ACTIVE_STATE_ID), new FsmTransition(BROKEN_STATE_ID));

			default:
			}

			return null;
		}
	}

	private class BrokenState
		extends FsmState
	{
		public BrokenState()
		{
			super(BROKEN_STATE_ID);
		}

		protected FsmBasicAction getEntryAction()
		{
			logger.info("Audit REST Service in BROKEN state");

			return new DeactivateAuditRestServiceAction(fsmContext);
		}

		protected FsmAction getAction(FsmEvent e)
		{
			switch (e.getId())
			{
			case SHUTDOWN_EVENT_ID:
			case TERMINATE_EVENT_ID:
				return new FsmTransitionAction(1);

			case CONFIG_UPDATE_EVENT_ID:
				return new ActivateAuditRestServiceAction(fsmContext, new FsmTransition(ACTIVE_STATE_ID), null);

			default:
			}

			return null;
		}
	}

	private class ActiveState
		extends FsmState
	{
		public ActiveState()
		{
			super(ACTIVE_STATE_ID);
		}

		protected FsmBasicAction getEntryAction()
		{
			logger.info("Audit REST Service in ACTIVE state");
			return null;
		}

		protected FsmAction getAction(FsmEvent e)
		{
			switch (e.getId())
			{
			case SHUTDOWN_EVENT_ID:
			case TERMINATE_EVENT_ID:
			case LICENCE_EXPIRY_EVENT_ID:
				return new FsmTransitionAction(1);

			default:
			}

			return null;
		}
	}

	/**
	 * A fresh state object is built on each lookup, and any id other than 1, active or broken
	 * yields null.
	 */
	protected FsmState getState(int stateId)
	{
		switch (stateId)
		{
		case 1:
			return new InitialState();

		case ACTIVE_STATE_ID:
			return new ActiveState();

		case BROKEN_STATE_ID:
			return new BrokenState();

		default:
			return null;
		}
	}

	public AuditRestServiceFsm(AuditRestServiceConfiguration appConfig)
	{
		// The context is created once here and holds the configuration that every activation
		// reads.
		this.fsmContext = new AuditRestServiceFsmContext(this);
		fsmContext.appConfig = appConfig;
	}

	public boolean isActive()
	{
		synchronized(requestLock)
		{
			return currentState.getId() == ACTIVE_STATE_ID;
		}
	}
}
