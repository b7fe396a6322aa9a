/*
 * Schedules an IDLE_RTSP_SESSIONS event to be dispatched into the state machine every 10 seconds.
 * Before scheduling, it cancels any earlier timer stored in the context and waits for it to
 * finish, so two timers never run at once. The new future is saved in the context so that cancel
 * actions and later reschedules can reach it.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleIdleRtspSessionsEventTimerAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ScheduleIdleRtspSessionsEventTimerAction.class);

	private RtspMediaServerFsmContext fsmContext;
	
	public ScheduleIdleRtspSessionsEventTimerAction(RtspMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	@Override
	public void execute() {
		if (fsmContext.idleRtspSessionsFuture != null) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cancelling stale Idle RTSP Sessions Event timer ...");
			}
			// Cancelling with interrupt, then polling every 500 ms until isDone, blocks the
			// calling thread; InterruptedException is swallowed so the wait keeps going.
			fsmContext.idleRtspSessionsFuture.cancel(true);
			while (!fsmContext.idleRtspSessionsFuture.isDone()) {
				try { Thread.sleep(500); } catch (InterruptedException e) {}
			} // while
			if (logger.isDebugEnabled()) {
				logger.debug("Canceled stale Idle RTSP Sessions Event timer");
			}
		} // if
		// The same 10000 ms value serves as both the initial delay and the gap between ticks, so
		// the first event comes about 10 s after scheduling.
		long period = 10000; 
		
		if (logger.isDebugEnabled()) {
			logger.debug("Scheduling Idle RTSP Sessions Event timer, " + period + "ms");
		}
		FsmEventDispatcher rtpEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(),
				new FsmEvent<Object>(RtspMediaServerFsm.IDLE_RTSP_SESSIONS_EVENT_ID));
		fsmContext.idleRtspSessionsFuture = fsmContext.fsmTimer.scheduleWithFixedDelay(rtpEventDispatcher, period,
				period, TimeUnit.MILLISECONDS);
	}
	
	@Override
	public FsmTransition onThrowable(Throwable t) {
		logger.error("Unexpected", t);
		return null;
	}

}
