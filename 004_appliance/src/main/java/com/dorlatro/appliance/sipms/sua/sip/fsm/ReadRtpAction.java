/*
 * Handles each RTP event in the ACTIVE state. It first reads every RTP stream in the shared
 * context, then routes the messages the media sequencer releases to the session topic, keyed by
 * the session id.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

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
	
	private SipRecordingServiceUAFsmContext fsmContext;

	public ReadRtpAction(SipRecordingServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {
		
		// A null stream vector means no media was set up, so nothing is read or routed.
		if (this.fsmContext.rtpAvpStreamVector == null)
		{
			return;
		}
		// walk through the list and read from all active RTP streams
		for (RtpAvpStream rtpAvpStream: this.fsmContext.rtpAvpStreamVector)
		{
			// read from RTP stream
			rtpAvpStream.read();
		}
		// The result is iterated without a null check, so getNext must return an empty list, not
		// null, when nothing is ready.
		List<MediaIpcMessage> ipcMsgList =
			this.fsmContext.mediaMessageSequencer.getNext();
		for (MediaIpcMessage ipcMsg: ipcMsgList)
		{
			this.fsmContext.suaContext.sessionTopicSender.route(
					ipcMsg, this.fsmContext.sessionId);
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return null;
	}
}
