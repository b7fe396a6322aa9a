/*
 * Answers a SIP CANCEL with 200 OK, ends the SIP dialog, then runs an EndProcessingAction with
 * reason TERMINATED to send END messages for all communication sessions and close the RTP streams.
 * A failure to answer or to end the dialog is only logged, and the pass transition is returned in
 * those cases as well.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.util.LogUtility;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipCancelAction extends FsmPassFailAction<RequestEvent> {
  private static Logger logger = LoggerFactory.getLogger(OnSipCancelAction.class);

  private SiprecRSServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;
  private SiprecRSServiceUAFsmActionUtility fsmActionUtility;

  public OnSipCancelAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility) {
    // Delegates with null pass and fail transitions.
    this(fsmContext, fsmActionUtility, null, null);
  }

  public OnSipCancelAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility,
      FsmTransition passTransition, FsmTransition failTransition) {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
    this.fsmActionUtility = fsmActionUtility;
  }

  /**
   * Actions for this state.
   */
  @Override
  public FsmTransition execute(RequestEvent event) {
    // Send OK(200) for CANCEL
    ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
    if (sipServerTxn == null) {
      LogUtility.error(logger, fsmContext.siprecRsSessionId, 
          "No SIP server Txn for CANCEL request");
    } else {
      Response sipResponse = suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, 
          fsmContext.sipToTag, fsmContext.sipHeaders);
      // A null response means the 200 OK was not sent; this is logged and processing continues.
      if (sipResponse == null) {
        LogUtility.error(logger, fsmContext.siprecRsSessionId, 
            "Cannot send OK (200) for CANCEL request");
      }
    }

    // Close the SIP dialog
    try {
      // A failure to end the dialog is logged and does not stop the end processing below.
      suaContext.sipHelper.endDialog(fsmContext.sipDialog, fsmContext.sipHeaders);
    } catch (SipException e) {
      LogUtility.error(logger, fsmContext.siprecRsSessionId, 
          "Cannot end SIP dialog", e);
    }

    // Execute end-processing action
    EndProcessingAction endAction = new EndProcessingAction(fsmContext, fsmActionUtility);
    // TERMINATED is already the action's default and is set explicitly here. That action's execute
    // also calls endDialog with the same dialog and headers after closing the streams.
    endAction.setEndReason(SessionEndReason.TERMINATED);
    endAction.execute();

    return pass(event);
  }

  /**
   * Exception processing method. Logs the exception and takes the fail transition.
   */
  @Override
  public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
    return fail(event);
  }
}
