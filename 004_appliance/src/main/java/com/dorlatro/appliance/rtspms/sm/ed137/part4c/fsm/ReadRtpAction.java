/*
 * Reads whatever RTP data is pending on the session's AVP stream, then forwards every media IPC
 * message the sequencer has ready to the session topic sender, routed under the current session
 * ID.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {
  private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);
  
  private RtspED137Part4CRecordingSessionFsmContext fsmContext;

  public ReadRtpAction(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
    this.fsmContext = fsmContext;
  }
  
  @Override
  public void execute() {
    // No stream exists before the RTP connection is made or after ReleaseRtpPortsAction clears it,
    // so there is nothing to read.
    if (fsmContext.rtpAvpStream == null) {
      return;
    }
    fsmContext.rtpAvpStream.read();
    if (fsmContext.mediaMessageSequencer != null) {
      List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getNext();
      for (MediaIpcMessage ipcMsg: ipcMsgList) {
          // Routing uses the session ID as it is now, so messages follow any ID switch made
          // earlier.
          fsmContext.rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
      }
    }

  }

  @Override
  public FsmTransition onThrowable(Throwable t) {
    // Errors are only logged; no transition is returned.
    LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
    return null;
  }

}
