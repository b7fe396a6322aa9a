/*
 * Gives a session's RTP ports back to the shared allocators; it runs as the FINAL state's entry
 * action. If no RTP streams exist, only the ports reserved for portsSd go back, through the SDP
 * helper. Otherwise each stream's RTP socket address goes back to the RTP address allocator.
 */
package com.dorlatro.appliance.sipms.sua.sip.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {
	private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);
	
	private SipRecordingServiceUAFsmContext fsmContext;
	private SipServiceUAContext suaContext;

	public ReleaseRtpPortsAction(SipRecordingServiceUAFsmContext fsmContext) {
		this.fsmContext = fsmContext;
		this.suaContext = this.fsmContext.suaContext;
	}

	@Override
	public void execute() {
		
		// With no streams, portsSd is the only record of reserved ports. If it is null as well,
		// nothing is released.
		if (this.fsmContext.rtpAvpStreamVector == null)
		{
			if (this.fsmContext.portsSd != null)
			{
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, this.fsmContext.sessionId,
							"Releasing offered RTP port(s)");
				}
				// release the ports from the offered SDP
				this.suaContext.sdpHelper.releaseMediaPorts(
					this.fsmContext.portsSd);
			}
			return;
		}
		// walk through the list and release the allocated ports 
		for (RtpAvpStream rtpAvpStream: this.fsmContext.rtpAvpStreamVector)
		{
			// The debug check skips building the concatenated port message when debug output is
			// off.
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, this.fsmContext.sessionId,
						"Releasing RTP port: " + rtpAvpStream.getRtpSocketAddress().getPort());
			}
			this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(
					rtpAvpStream.getRtpSocketAddress());
		}

	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
		return null;
	}
}
