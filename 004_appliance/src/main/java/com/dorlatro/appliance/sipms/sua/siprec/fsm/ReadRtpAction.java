/*
 * Polls media once per call. It reads every RTP stream in the FSM context, then takes the next
 * batch of messages from each session's media sequencer and routes each message onto the session
 * topic. Streams and sequencers come from the INVITE handling, and before that the action does
 * nothing.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.util.LogUtility;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;

	public ReadRtpAction(SiprecRSServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	@Override
	public void execute() {
		// No RTP streams created yet
		if (fsmContext.rtpAvpStreamVector == null) {
			return;
		}

		// All streams are read before any sequencer is drained in this call.
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
			rtpAvpStream.read();
		}

		// For each CS, read the queued up packet and route them to their correct topics
		Set<String> sessionIdSet = fsmContext.mediaMessageSequencerMap.keySet();
		Iterator<String> sessionIdIter = sessionIdSet.iterator();
		while (sessionIdIter.hasNext()) {
			String sessionId = sessionIdIter.next();
			// The map holds one sequencer per CS id, registered only for sessions with at least
			// one matched RTP stream.
			MediaIpcMessageSequencer msgSequencer = fsmContext.mediaMessageSequencerMap.get(sessionId);			
			List<MediaIpcMessage> ipcMsgList = msgSequencer.getNext();
			for (MediaIpcMessage ipcMsg : ipcMsgList) {
				// Routing uses each message's own session id, not the map key.
				this.fsmContext.suaContext.sessionTopicSender.route(ipcMsg, ipcMsg.sessionId);				
			}
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		// Errors are logged under the recording session id and no transition is returned.
		LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
		return null;		
	}
}
