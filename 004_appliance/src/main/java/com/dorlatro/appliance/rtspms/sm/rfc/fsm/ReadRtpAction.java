/*
 * Pulls pending data from each UDP RTP stream of the session, then drains the media message
 * sequencer and routes every ready message to the session topic under the current session ID. A
 * throwable is logged and answered with a null transition.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);
	
	private RtspRfcRecordingSessionFsmContext fsmContext;
	
	public ReadRtpAction (RtspRfcRecordingSessionFsmContext fc) {
		fsmContext = fc;
	}
	
	@Override
	public void execute() {
		// Read from every UDP RTP stream.
		if (fsmContext.rtpUdpStreamVector.isEmpty()) {
			return;
		}
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector) {
			rtpAvpStream.read();
		}
		
		// Route any media messages that are ready.
		if (fsmContext.mediaMessageSequencer != null) {
			// Messages are routed in the order the sequencer's list gives them.
			List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getNext();
			for (MediaIpcMessage ipcMsg : ipcMsgList) {
				fsmContext.rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
			}
		}
	}
	
	@Override
	public FsmTransition onThrowable (Throwable t) {
		LogUtility.error(logger, fsmContext.sessionId,  "Unexpected", t);
		
		return null;
	}
}
