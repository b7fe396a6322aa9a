/*
 * Releases the RTP resources a recording session holds: ports allocated through the SDP helper for
 * the stream factory, and an interleaved RTSP channel ID. Each resource is released only if
 * present, and its context fields are then reset.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {
  private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);
  
  private RtspED137Part4CRecordingSessionFsmContext fsmContext;

  /**
   * Taken from fsmContext at construction.
   */
  private RtspRecordingSessionContext rsContext;
  
  public ReleaseRtpPortsAction(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
    this.fsmContext = fsmContext;
    this.rsContext = fsmContext.rsContext;
  }
  
  @Override
  public void execute() {
    if (fsmContext.rtpAvpStreamFactory != null) {
      // The ports belong to the stream factory, so the factory and the stream it produced are
      // dropped together, which also makes ReadRtpAction a no-op afterwards.
      rsContext.sdpHelper.releaseRtpPorts(fsmContext.rtpAvpStreamFactory);
      fsmContext.rtpAvpStreamFactory = null;
      fsmContext.rtpAvpStream = null;
    }
    
    if (fsmContext.rtpIpcStream != null) {
      // Returns the channel ID to the allocator so another session can take it.
      rsContext.rtspInterleavedChannelAllocator.put(fsmContext.rtpChannelId);
      if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.sessionId, 
              "Released interleaved RTP channel " + fsmContext.rtpChannelId);
      }
      fsmContext.rtpIpcStream = null;
      // -1 marks that no interleaved channel is held.
      fsmContext.rtpChannelId = -1;
    }
  }

  @Override
  public FsmTransition onThrowable(Throwable t) {
    LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
    return null;
  }

}
