/*
 * Adapts SIP stack callbacks, RTP reads and the shutdown call into events for a BibServiceUAFsm,
 * so all session behaviour lives in that state machine. Each callback wraps its event object in an
 * FsmEvent tagged with a distinct id from BibServiceUAFsm and passes it to processEvent. The FSM's
 * current state then chooses the action, and an event that a state does not handle yields no
 * action. Completion is read back from the FSM, which reports done once it is in its FINAL state.
 */
package com.dorlatro.appliance.sipms.sua.bib;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.fsm.BibServiceUAFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * BiB Service UA processes a SIP invite from a user agent and
 * joins a BiB to the SIP session.
 *
 * Call flow is as follows.
 *
 * <pre>
 *                    UE/BiB
 *                      |
 *                      | INVITE(sdp)
 *                      |----------->
 *                      |
 *                      |  100 Trying
 *                      |------------>
 *                      |
 *                      |  118 Ring
 *                      |------------>
 *                      |
 *                      |     200 OK(sdp)
 *                      |------------------>
 *                      |
 *          Publish RTP |
 *          Create Metadata
 * </pre>
 *
 * <pre>
 *                    UE/BiB
 *                      |
 *                      | BYE
 *                      |<-----------
 *                      |
 *                      |  200 OK
 *                      |<------------
 *                      |
 *          End Publish |
 *          RTP         |
 * </pre>
 *
 *
 * TODO Add support for early media
 */
public class BibServiceUA extends SipServiceUA {

	/**
	 * Owns all session state; every method here forwards to it and keeps no state of its own.
	 */
	private BibServiceUAFsm fsm;

    /**
     * The fromUri becomes the FSM context's sessionId, which keys logging, topic routing and
     * sequence numbers for the session.
     */
    public BibServiceUA(SipServiceUAContext suaContext, String fromUri) {

    	super(suaContext);

        fsm = new BibServiceUAFsm(suaContext, fromUri);
    }

    @Override
    public void processRequest(RequestEvent event) {

        // Only the ANNOUNCE, START and ACTIVE states look at the request method; for example, a
        // BYE arriving in START is logged as unexpected and ignored.
        fsm.processEvent(new FsmEvent<RequestEvent>(BibServiceUAFsm.SIP_REQUEST_EVENT_ID, event));

    }


    @Override
    public void processResponse(ResponseEvent event) {

        fsm.processEvent(new FsmEvent<ResponseEvent>(BibServiceUAFsm.SIP_RESPONSE_EVENT_ID, event));

    }


    @Override
    public void processTransactionTerminated(TransactionTerminatedEvent event) {

        fsm.processEvent(new FsmEvent<TransactionTerminatedEvent>(BibServiceUAFsm.SIP_TX_END_EVENT_ID, event));

    }


    @Override
    public void processDialogTerminated(DialogTerminatedEvent event) {

        fsm.processEvent(new FsmEvent<DialogTerminatedEvent>(BibServiceUAFsm.SIP_DLG_END_EVENT_ID, event));

    }


    @Override
    public void processTimeout(TimeoutEvent event) {

        fsm.processEvent(new FsmEvent<TimeoutEvent>(BibServiceUAFsm.SIP_TIMEOUT_EVENT_ID, event));

    }


    @Override
    public void processIOException(IOExceptionEvent event) {

        fsm.processEvent(new FsmEvent<IOExceptionEvent>(BibServiceUAFsm.SIP_IOEXCEPTION_EVENT_ID, event));

    }


    @Override
    public void processRtp() throws RtpException {

        // Carries no argument; only the ACTIVE state maps this id to its ReadRtpAction, so RTP
        // that arrives before then does nothing.
        fsm.processEvent(new FsmEvent<Object>(BibServiceUAFsm.RTP_EVENT_ID));

    }


    @Override
    public void endProcessing() {

        // In START or ACTIVE this runs EndProcessingAction and then moves to FINAL; in ANNOUNCE it
        // moves straight to FINAL.
        fsm.processEvent(new FsmEvent<Object>(BibServiceUAFsm.END_PROCESSING_EVENT_ID));

    }


    @Override
    public boolean isProcessingComplete() {

        // Lets the owner poll for teardown; the FSM checks its current state while holding its
        // request lock.
        return fsm.isProcessingComplete();

    }

}
