package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspInterleavedRtpPacket;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to handle an RTP/AVP Interleaved Channel media packet. 
 * <p>
 * <ul>
 * <li> Send media packet out over the media message sequencer.
 * </ul>
 */
class OnRtspInterleavedMediaAction extends FsmGenericAction<RtspInterleavedRtpPacket> {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(OnRtspInterleavedMediaAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 * 
	 * @param fsmContext The recording session finite state machine context.
	 */
	public OnRtspInterleavedMediaAction(RtspED137Part4BRecordingSessionFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	// INTERFACE [FsmGenericAction] IMPLEMENTATION

	@Override
	public FsmTransition execute(RtspInterleavedRtpPacket rirp) {
		// The packet is dropped when no interleaved stream is set up.
		if (this.fsmContext.rtpIpcStream != null) {
			this.fsmContext.rtpIpcStream.handleRtpPacket(rirp.getRtpPacket());
		}
		
		// Null once the end processing has run. After that, the sequencer is never drained again.
		if (this.fsmContext.mediaMessageSequencer != null) {
		    // Only the messages that are ready are routed now. The rest are flushed by the end
		    // processing.
		    List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getNext();
		    for(MediaIpcMessage ipcMsg : ipcMsgList) {
		    	this.fsmContext.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
		    }
		}
		// The packet is handled without a state transition.
		return null;
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable, RtspInterleavedRtpPacket rirp) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		return null;
	}

}
