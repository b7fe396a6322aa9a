package com.dorlatro.appliance.rtpms.sm.hdap;

import com.dorlatro.appliance.rtpms.sm.RtpSession;
import com.dorlatro.appliance.rtpms.sm.RtpSessionContext;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManagerContext;
import com.dorlatro.protocol.hdap.rtp.HdapRtpException;
import com.dorlatro.protocol.hdap.rtp.HdapRtpExtension;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs at most one session at a time. Each session holds one token, released only through
 * onSessionDone.
 */
public class HdapRtpSessionManager implements RtpSessionManager {

	private static Logger logger = LoggerFactory.getLogger(HdapRtpSessionManager.class);
	
	private RtpSessionManagerContext smContext;
	
	private RtpSession rtpSession;
	private long lastPacketTimeStamp;
	private boolean shutDown;

	private void startSession(long rtpStreamId, RtpPacket rtpPacket) {
		if (shutDown) {
			return;
		}
		
		// check if channel available
		
		int tokenCnt = smContext.tokenAllocator.acquireToken();
		if (tokenCnt <= 0) {
			LogUtility.warn(logger, 
					rtpPacket.getPacketHeader().getToSocketAddress().toString(), 
					"All channels busy - dumping RTP packet");
			return;
		}
		
		RtpSessionContext rsContext = new RtpSessionContext();
		rsContext.sessionTopicSender = smContext.sessionTopicSender;
		rsContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;
		rtpSession = new HdapRtpSession(rsContext);
		rtpSession.startSession(rtpStreamId, rtpPacket);
		// If the session failed to start, release the token immediately.
		if (rtpSession.isProcessingComplete()) {
			onSessionDone();
		}
	}

	private void endSession(boolean isTerminated) {
		if (rtpSession == null) {
			return;
		}
		rtpSession.endSession(isTerminated);
		onSessionDone();
	}

	/**
	 * Must run exactly once per session that acquired a token.
	 */
	private void onSessionDone() {
		smContext.tokenAllocator.releaseToken();
		rtpSession = null;
	}
	
	public HdapRtpSessionManager(RtpSessionManagerContext smContext) {
		this.smContext = smContext;
		
		rtpSession = null;
		lastPacketTimeStamp = 0L;
		shutDown = false;
	}

	@Override
	public void onPreRtpPacketRead() {
		// current session may complete on error therefore
		// ensure errors are processed before new packets come in
		if (rtpSession != null) {
			rtpSession.onPreProcessPackets();
			if (rtpSession.isProcessingComplete()) {
				onSessionDone();
			}
		}
	}

	@Override
	public void onPostRtpPacketRead() {

		if (rtpSession != null) {
			rtpSession.onPostProcessPackets();
			if (rtpSession.isProcessingComplete()) {
				onSessionDone();
			}
		}
	}

	@Override
	public void handleRtpPacket(long rtpStreamId, RtpPacket rtpPacket) {
		
		if (rtpPacket != null) {
			// ensure we handle only the correct RTP stream
			if (rtpPacket.getExtensionId() != 0x0015) {
				return;
			}
			
			// mark last packet time stamp for this session
			if (rtpPacket.getPacketHeader().getTimeStamp() > lastPacketTimeStamp) {
				lastPacketTimeStamp = rtpPacket.getPacketHeader().getTimeStamp();
			}
		}
		
		// if a new session then session needs to be started first
		if (rtpSession == null) {
			// packets without payload can be ignored
			if (rtpPacket == null || rtpPacket.getPayload() == null || rtpPacket.getPayload().length <= 0) {
				return;
			}
			
			// this may fail in which case we abort processing this packet
			startSession(rtpStreamId, rtpPacket);
			if (rtpSession == null) {
				return;
			}
			
			// new session initialised OK so continue processing this packet
			rtpSession.processPacket(rtpStreamId, rtpPacket);
			
		} else {
			// pass session packet and then check if session is last
			rtpSession.processPacket(rtpStreamId, rtpPacket);
			// check if this is last part of the stream
			if (rtpPacket != null) {
				try {
					// Checked after processPacket so the final packet's audio is included. If the
					// extension cannot be read, the session runs on until a later last flag or the
					// quiet timeout.
					HdapRtpExtension rtpExtension = new HdapRtpExtension(rtpPacket.getExtension());
					if (rtpExtension.isLast()) {	
						if (logger.isDebugEnabled()) {
							LogUtility.debug(logger, rtpSession.getSessionId(), "Ending session on last HDAP RTP packet");
						}
						endSession(false);
						// endSession has cleared rtpSession, so the check below must be skipped.
						return;
					}
				} catch (HdapRtpException e) {
					LogUtility.warn(logger, rtpSession.getSessionId(), "Cannot read HDAP RTP extension",e);
				}
			}
		}
		
		// check if no session in progress so we can clean up immediately
		if (rtpSession.isProcessingComplete()) {
			onSessionDone();
		}
	}
	@Override
	public void handleRtpNamedEvents(long rtpStreamId, List<RtpNamedEvent> rtpEventList) {
		LogUtility.warn(logger, "", "HdapRtpSessionManager.handleRtpNamedEvents(...) - implement me");
	}

	@Override
	public int getActiveSessionCnt() {
		return rtpSession != null ? 1 : 0;
	}

	@Override
	public void endQuietSessions() {
		if (rtpSession == null) {
			return;
		}

		// For example, a voxTimeout of 2000, a last packet at 10000 and now at 12500 give a quiet
		// time of 2500, so the session ends normally.
		long quietTime = System.currentTimeMillis() - lastPacketTimeStamp;
		if (quietTime >= smContext.voxTimeout) {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, rtpSession.getSessionId(), "HDAP RTP session quiet for " + quietTime + "ms");
			}
			endSession(false);
		}		
	}

	@Override
	public void shutdownAllSessions() {
		// Blocks new sessions and lets the current one finish. terminateAllSessions also ends it
		// as TERMINATED.
		shutDown = true;
	}

	@Override
	public void terminateAllSessions() {
		shutDown = true;
		endSession(true);
	}

}
