/*
 * Rejects a request arriving where the state machine expects none: it replies 405 Method Not
 * Allowed using the dialog's To tag and headers. Every path returns a null transition, including
 * when no transaction is available and when a throwable is only logged.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipUnexpectedAction extends FsmGenericAction<RequestEvent> {
  private static Logger logger = LoggerFactory.getLogger(OnSipUnexpectedAction.class);

  private AcomRecordingServiceUAFsmContext fsmContext;

  private SipServiceUAContext suaContext;

  public OnSipUnexpectedAction(AcomRecordingServiceUAFsmContext fsmContext) {
    this.fsmContext = fsmContext;

    this.suaContext = this.fsmContext.suaContext;
  }

  @Override
  public FsmTransition execute(RequestEvent event) {
    /*
     * Get the server transaction for the request.
     */
    ServerTransaction sipServerTxn = this.suaContext.sipHelper.getServerTransaction(event);
    // With no server transaction there is nothing to reply on, so the request is dropped silently.
    if (sipServerTxn == null) {
      return null;
    }

    this.suaContext.sipHelper.sendResponse(Response.METHOD_NOT_ALLOWED, sipServerTxn,
        this.fsmContext.sipToTag, this.fsmContext.sipHeaders);

    return null;
  }

  @Override
  public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
    return null;
  }
}
