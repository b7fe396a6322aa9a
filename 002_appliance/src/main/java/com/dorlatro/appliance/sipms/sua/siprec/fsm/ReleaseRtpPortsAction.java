/*
 * Gives every RTP pipe's local address back to the allocator, then empties the pipe list and sets
 * it to null. Once that is done, later runs of this action or of ReadRtpAction find the null and
 * return at once, so neither an address nor a pipe is handled twice.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);

	private SiprecRSServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;
	
	public ReleaseRtpPortsAction(SiprecRSServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	public void execute() {
		
		if (this.fsmContext.rtpPipeVector == null) {
			return;
		}
		
		for (RtpPacketPipe rtpPipe : this.fsmContext.rtpPipeVector) {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, this.fsmContext.sipCallId, "Releasing RTP port: " + rtpPipe.getLocalSocketAddress().getPort());
			}
			this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(rtpPipe.getLocalSocketAddress());
		}
		
		this.fsmContext.rtpPipeVector.clear();
		// Set to null, not just emptied, so the null checks elsewhere detect that the ports are
		// gone.
		this.fsmContext.rtpPipeVector = null;
	}

	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
		return null;
	}
}
