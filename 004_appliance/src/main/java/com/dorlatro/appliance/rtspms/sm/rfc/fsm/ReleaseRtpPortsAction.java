/*
 * Frees the transport resources SETUP reserved: the UDP streams' RTP ports through the SDP helper
 * and each interleaved channel back to the allocator. Both collections are cleared afterwards, so
 * a repeat call finds them empty and does nothing.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReleaseRtpPortsAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);
	
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;
	
	public ReleaseRtpPortsAction (RtspRfcRecordingSessionFsmContext fc) {
		fsmContext = fc;
		rsContext = fc.rsContext;
	}
	
	@Override
	public void execute() {
		if (!fsmContext.rtpUdpStreamVector.isEmpty()) {
			rsContext.sdpHelper.releaseRtpPorts(fsmContext.rtpUdpStreamVector);
			fsmContext.rtpUdpStreamVector.clear();
		}
		if (!fsmContext.rtpIpcStreamMap.isEmpty()) {
			// The keys are the channel IDs stored by the SETUP action; the mapped streams
			// themselves are not touched here.
			Set<Integer> cidSet = fsmContext.rtpIpcStreamMap.keySet();
			for (Integer cid : cidSet) {
				rsContext.rtspInterleavedChannelAllocator.put(cid);
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Released interleaved RTP channel " + cid);
				}
			}
			// Clearing comes after the loop because the key set is a live view of the map and
			// would be empty if cleared first.
			fsmContext.rtpIpcStreamMap.clear();
		}
	}
	
	@Override
	public FsmTransition onThrowable (Throwable t) {
		LogUtility.error(logger, fsmContext.sessionId,  "Unexpected", t);
		
		return null;
	}
}
