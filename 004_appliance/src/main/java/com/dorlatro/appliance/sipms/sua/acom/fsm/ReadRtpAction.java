/*
 * Reads pending data from the call's RTP pipe, whose listener is the session manager set up by the
 * INVITE or ACK action. It does nothing before a pipe exists, and it logs read errors instead of
 * propagating them, so the action still completes normally.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {
  private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

  private AcomRecordingServiceUAFsmContext fsmContext;

  public ReadRtpAction(AcomRecordingServiceUAFsmContext fsmContext) {
    this.fsmContext = fsmContext;
  }

  public void execute() {
    // The pipe is null until media is negotiated, for example after an INVITE without an offer
    // whose ACK has not arrived yet.
    if (this.fsmContext.rtpPacketPipe == null) {
      return;
    }
    try {
      this.fsmContext.rtpPacketPipe.read();
    } catch (IOException e) {
      LogUtility.error(logger, fsmContext.sipCallId, "Failed to read form RTP service on port "
          + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
    }
  }

  /**
   * Logs the throwable against the call id and returns a null transition.
   */
  public FsmTransition onThrowable(Throwable t) {
    LogUtility.error(logger, fsmContext.sipCallId, "Unexpected", t);
    return null;
  }
}
