/*
 * Answers any request the state machine does not expect with 405 Method Not Allowed, using the
 * call's To tag and shared headers, and never returns a transition.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Catch-all SIPRequest handler for all unexpected method types.
 */
class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
    private static Logger logger = LoggerFactory.getLogger(OnSipUnexpectedAction.class);

    private IssiRecordingServiceUAFsmContext fsmContext;

    private SipServiceUAContext suaContext;

    public OnSipUnexpectedAction(IssiRecordingServiceUAFsmContext fsmContext) {
        this.fsmContext = fsmContext;
        this.suaContext = fsmContext.suaContext;
    }

    /**
     * Without a server transaction the request is left unanswered; the result of the send is not
     * checked.
     */
    public FsmTransition execute(RequestEvent event) {
        ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
        if (sipServerTxn == null) {
            return null;
        }

        this.suaContext.sipHelper.sendResponse(Response.METHOD_NOT_ALLOWED, sipServerTxn, this.fsmContext.sipToTag,
                this.fsmContext.sipHeaders);

        return null;
    }

    /**
     * Errors are only logged; no response is sent and no transition is returned.
     */
    public FsmTransition onThrowable(Throwable t, RequestEvent event) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);

        return null;
    }
}
