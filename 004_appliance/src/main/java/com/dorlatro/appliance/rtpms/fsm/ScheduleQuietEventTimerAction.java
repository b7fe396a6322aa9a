/*
 * Starts the timer that dispatches QUIET_EVENT_ID to the machine every 1000 ms, after retiring any
 * earlier quiet timer stored in the context.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmTransition;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ScheduleQuietEventTimerAction extends FsmBasicAction {
    private static Logger logger =
            LoggerFactory.getLogger(ScheduleQuietEventTimerAction.class);
    private RtpMediaServerFsmContext fsmContext;
    public ScheduleQuietEventTimerAction(
            RtpMediaServerFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }
    @Override
    public void execute() {
        // A previous future is cancelled, then polled every 500 ms until isDone reports true,
        // before its slot is overwritten. An interrupt during the sleep is swallowed and polling
        // continues.
        if (fsmContext.quietEventFuture != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("Cancelling stale Quiet Event timer ...");
            }
            fsmContext.quietEventFuture.cancel(true);
            while(!fsmContext.quietEventFuture.isDone()) {
                try {Thread.sleep(500);} catch (InterruptedException ex) {}
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Canceled stale Quiet Event timer");
            }
        }
        long period = 1000L;
        if (logger.isDebugEnabled()) {
            logger.debug("Scheduling Quiet Event timer, " + period + "ms");
        }
        // One dispatcher wrapping one event object is built here and runs on every tick.
        FsmEventDispatcher quietEventDispatcher =
                new FsmEventDispatcher(fsmContext.getFsm(),
                        new FsmEvent<Object>(RtpMediaServerFsm.QUIET_EVENT_ID));
        // Fixed-rate scheduling with a 1000 ms initial delay and period, so the first quiet event
        // comes about 1 s after entry and then every 1 s. The future is stored in the context so
        // later actions can cancel it.
        fsmContext.quietEventFuture =
                fsmContext.fsmTimer.scheduleAtFixedRate(
                        quietEventDispatcher,
                        period, period, TimeUnit.MILLISECONDS);
    }
    @Override
    public FsmTransition onThrowable(Throwable t) {
        logger.error("Unexpected", t);
        return null;
    }
}
