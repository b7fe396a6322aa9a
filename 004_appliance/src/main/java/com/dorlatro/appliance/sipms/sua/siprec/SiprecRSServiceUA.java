package com.dorlatro.appliance.sipms.sua.siprec;

import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.siprec.fsm.SiprecRSServiceUAFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.protocol.rtp.RtpException;

import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;

/**
 * Adapts each SipServiceUA callback into an FsmEvent for the FSM. Every callback maps to a fixed
 * event code, so these codes must stay in step with the codes the FSM's transitions listen for.
 */
public class SiprecRSServiceUA extends SipServiceUA {
  private SiprecRSServiceUAFsm fsm;

  public SiprecRSServiceUA(SipServiceUAContext suaContext, String callId) {
    super(suaContext);
    // The FSM shares the same suaContext given to the superclass and is bound to this callId.
    fsm = new SiprecRSServiceUAFsm(suaContext, callId);
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processRequest(javax.sip.RequestEvent)
   */
@Override
  public void processRequest(RequestEvent e) {
    // FSM event code for an incoming SIP request
    fsm.processEvent(new FsmEvent(1026, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processResponse(javax.sip.ResponseEvent)
   */
@Override
  public void processResponse(ResponseEvent e) {
    // FSM event code for an incoming SIP response
    fsm.processEvent(new FsmEvent(1027, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processTransactionTerminated(javax.sip.TransactionTerminatedEvent)
   */
@Override
  public void processTransactionTerminated(TransactionTerminatedEvent e) {
    // FSM event code for a terminated SIP transaction
    fsm.processEvent(new FsmEvent(1028, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processDialogTerminated(javax.sip.DialogTerminatedEvent)
   */
@Override
  public void processDialogTerminated(DialogTerminatedEvent e) {
    // FSM event code for a terminated SIP dialog
    fsm.processEvent(new FsmEvent(1029, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processTimeout(javax.sip.TimeoutEvent)
   */
@Override
  public void processTimeout(TimeoutEvent e) {
    // FSM event code for a SIP timeout
    fsm.processEvent(new FsmEvent(1030, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processIOException(javax.sip.IOExceptionEvent)
   */
@Override
  public void processIOException(IOExceptionEvent e) {
    // FSM event code for a SIP I/O exception
    fsm.processEvent(new FsmEvent(1031, e));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#processRtp()
   */
@Override
  public void processRtp()  throws RtpException {
    // FSM event code for RTP processing
    fsm.processEvent(new FsmEvent(1032));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#endProcessing()
   */
@Override
  public void endProcessing() {    
    // FSM event code for end of processing
    fsm.processEvent(new FsmEvent(1025));
  }

  /* (non-Javadoc)
   * @see com.dorlatro.appliance.sipms.sua.SipServiceUA#isProcessingComplete()
   */
@Override
  public boolean isProcessingComplete() {
    // Completion is decided by the FSM's state and is not tracked in this class.
    return fsm.isProcessingComplete();
  }
}
