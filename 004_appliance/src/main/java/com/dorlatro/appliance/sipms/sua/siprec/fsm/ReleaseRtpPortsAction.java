/*
 * Returns the RTP socket address of every stream in the FSM context to the shared address
 * allocator. It does nothing when no streams were created.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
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

	@Override
	public void execute() {
		// A null vector means the INVITE never got as far as creating streams, so there are no
		// ports to release.
		if (fsmContext.rtpAvpStreamVector == null) {
			return;
		}
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, fsmContext.siprecRsSessionId,
						"Releasing RTP port: " + rtpAvpStream.getRtpSocketAddress().getPort());
			}
			// Only the address is released here; closing the stream itself is not done by this
			// action.
			this.suaContext.rtpAddressAllocator.releaseRtpSocketAddress(rtpAvpStream.getRtpSocketAddress());
		}
	}

	@Override
	public FsmTransition onThrowable(Throwable t) {
		// Errors are logged under the recording session id and no transition is returned.
		LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
		return null;		
	}
}
