/*
 * Returns the call's media ports to their pools. If no RTP streams were stored, the ports reserved
 * for the offer are released through the SDP helper. Otherwise each stream's RTP socket address
 * goes back to the RTP address allocator. Whether rtpAvpStreamVector is null decides which of the
 * two sets is released.
 */
package com.dorlatro.appliance.sipms.sua.bib.uas.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);
	private BibSipUASFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public ReleaseRtpPortsAction(BibSipUASFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}
	
	public void execute() {
		// A null vector means no streams were stored for this call, so only the ports held for the
		// offer are released.
		if (this.fsmContext.rtpAvpStreamVector == null) {
			if (this.fsmContext.portsSd != null) {
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.callId, "Releasing offered RTP port(s)");
				}
				// we still owe this back
				this.suaContext.sdpHelper.releaseMediaPorts(this.fsmContext.offerSd);
			}
		} else {
			// we still owe this back
			for (RtpAvpStream rtpAvpStream : this.fsmContext.rtpAvpStreamVector) {
				// The debug check avoids building the port message when debug logging is off.
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.callId, "Releasing RTP port: "+rtpAvpStream.getRtpSocketAddress().getPort());
				}
				this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(rtpAvpStream.getRtpSocketAddress());
			}
		}
	}

	/**
	 * Errors are logged and produce no transition.
	 */
	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.callId, "Unexpected", t);
		return null;
	}

}
