/*
 * Drives one round of media input. It reads once from each current RTP pipe, then lets the session
 * manager process media if one exists. A read error on one pipe is logged and does not stop the
 * other pipes from being read.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	
	public ReadRtpAction(SiprecRSServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}

	public void execute() {
		
		// Null after ReleaseRtpPortsAction has run, which makes this a no-op.
		if (this.fsmContext.rtpPipeVector == null) {
			return;
		}
		
		for (RtpPacketPipe rtpPipe : this.fsmContext.rtpPipeVector) {
			try {
				rtpPipe.read();
			} catch (IOException e) {
				LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to read RTP from " + rtpPipe.getLocalSocketAddress().getPort(), e);
			}
		}
		
		// Without metadata no session manager exists yet, so reads happen but no media processing
		// runs.
		if (this.fsmContext.sessionManager != null) {
			this.fsmContext.sessionManager.processMedia();
		}
	}

	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		return null;
	}
}
