/*
 * Frees the RTP ports reserved for the call. If a pipe was created, its local socket address goes
 * back to the RTP address allocator; otherwise the ports reserved by the description in portsSd
 * are released through the SDP helper. If neither exists, nothing is released.
 */
package com.dorlatro.appliance.sipms.sua.acom.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {
  private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);

  private AcomRecordingServiceUAFsmContext fsmContext;

  private SipServiceUAContext suaContext;

  public ReleaseRtpPortsAction(AcomRecordingServiceUAFsmContext fsmContext) {
    this.fsmContext = fsmContext;

    this.suaContext = this.fsmContext.suaContext;
  }

  public void execute() {
    if (this.fsmContext.rtpPacketPipe == null) {
      // For example, when an INVITE without a body led to an offer but the ACK failed before a
      // pipe was made, portsSd is that offer and its ports are freed here.
      if (this.fsmContext.portsSd != null) {
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, this.fsmContext.sipCallId, "Releasing offered RTP port(s)");
        }
        this.suaContext.sdpHelper.releaseMediaPorts(this.fsmContext.portsSd);
      }
      return;
    }
    /*
     * Release RTP pipe port.
     */
    if (logger.isDebugEnabled()) {
      LogUtility.debug(logger, this.fsmContext.sipCallId, "Releasing RTP port: "
          + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort());
    }
    // Once a pipe exists its socket address alone is returned, and portsSd is not released in that
    // case.
    this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(this.fsmContext.rtpPacketPipe.getLocalSocketAddress());
  }

  public FsmTransition onThrowable(Throwable t) {
    LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
    return null;
  }
}
