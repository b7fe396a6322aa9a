/*
 * Keeps at most one AVP RTP session and decides when it starts and ends. The first packet with a
 * non-empty payload takes a token from the allocator and creates the session. DTMF and selcal
 * events that arrive before then are cached per RTP stream id and replayed after that first
 * packet. When the session reports processing complete, or is ended here, the token is released
 * and the session and cache are cleared. A session ends when it has been quiet past the vox
 * timeout, measured from the newest packet timestamp, or on terminateAllSessions.
 */
package com.dorlatro.appliance.rtpms.sm.avp;

import com.dorlatro.appliance.rtpms.sm.RtpSession;
import com.dorlatro.appliance.rtpms.sm.RtpSessionContext;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManagerContext;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AvpRtpSessionManager implements RtpSessionManager {
	private static Logger logger = LoggerFactory.getLogger(AvpRtpSessionManager.class);
	private RtpSessionManagerContext smContext;
	private RtpSession rtpSession;
	/**
	 * Filled only while no session exists.
	 */
	private Map<Long, List<RtpNamedEvent>> rtpEventCacheMap;
	/**
	 * Newest header timestamp seen, compared with wall-clock milliseconds in endQuietSessions.
	 */
	private long lastPacketTimeStamp;
	private boolean shutDown;
	
	private void startSession(long rtpStreamId, RtpPacket rtpPacket) {
		if (shutDown) {
			return;
		}
		
		// remember to release this token at the end of the session
		int tokenCnt = smContext.tokenAllocator.acquireToken();
		if (tokenCnt <= 0) {
			LogUtility.warn(logger, 
					rtpPacket.getPacketHeader().getToSocketAddress().toString(), 
					"All channels busy - dumping RTP packet");
			return;
		}
		
		RtpSessionContext rsContext = new RtpSessionContext();
		rsContext.sessionTopicSender = smContext.sessionTopicSender;
		rsContext.sessionTopicSeqNoGenerator = 
				smContext.sessionTopicSeqNoGenerator;
		// A new session object for each call carries no state over from the previous call.
		rtpSession = new AvpRtpSession(rsContext);
		rtpSession.startSession(rtpStreamId, rtpPacket);
		
		// Start can fail (payload serialization), leaving the session complete at once, so the
		// token is released immediately.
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
	
	private void onSessionDone() {
		smContext.tokenAllocator.releaseToken();
		rtpSession = null;
		// Clearing the cache keeps events from one call out of the next.
		rtpEventCacheMap.clear();
	}

	
	public AvpRtpSessionManager(RtpSessionManagerContext smContext) {
		this.smContext = smContext;
		rtpSession = null;
		rtpEventCacheMap = new Hashtable<Long, List<RtpNamedEvent>>();
		lastPacketTimeStamp = 0;
		shutDown = false;
	}
	
	@Override
	public void onPreRtpPacketRead() {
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
			// Tracked even with no session, so the quiet check sees all traffic.
			if (rtpPacket.getPacketHeader().getTimeStamp() > lastPacketTimeStamp) {
				lastPacketTimeStamp = rtpPacket.getPacketHeader().getTimeStamp();
			}
		}
		
		if (rtpSession == null) {
			// do not begin session if we get an empty packet
			if (rtpPacket == null || rtpPacket.getPayload() == null || 
					rtpPacket.getPayload().length <= 0) {
				return;
			}

			startSession(rtpStreamId, rtpPacket);
			// Still null when shut down or when no token was free.
			if (rtpSession == null) {
				return;
			}
			
			rtpSession.processPacket(rtpStreamId, rtpPacket);
			
			// process any cached DTMF digits
			if (!rtpEventCacheMap.isEmpty()) {
				if (!rtpSession.isProcessingComplete()) {
					Set<Long> keySet = rtpEventCacheMap.keySet();
					for (Long key: keySet) {
						List<RtpNamedEvent> digitEventList = 
								rtpEventCacheMap.get(key);
						rtpSession.processEvents(key, digitEventList);
					}
				}
				// The cache is cleared even when the session is already complete.
				rtpEventCacheMap.clear();
			}
		}
		else {
			rtpSession.processPacket(rtpStreamId, rtpPacket);
		}
		
		// rtpSession is non-null on both paths that reach here.
		if (rtpSession.isProcessingComplete()) {
			onSessionDone();
		}
	}


	@Override
	public void handleRtpNamedEvents(
			long rtpStreamId, List<RtpNamedEvent> rtpEventList) {
		/*
		 * Digit event cache is only useful at the beginning of a call session.
		 */
		List<RtpNamedEvent> digitEventList = new ArrayList<RtpNamedEvent>();
		// Works on a copy so the caller's list is not changed; only DTMF digits and selcal
		// characters are kept.
		digitEventList.addAll(rtpEventList);
		
		Iterator<RtpNamedEvent> delIter = digitEventList.iterator();
		while (delIter.hasNext()) {
			RtpNamedEvent e = delIter.next();
			if (!e.isDtmfDigit() && !e.isSelcalChar()) {
				delIter.remove();
			}
		}
		
		if (digitEventList.isEmpty()) {
			return;
		}
		
		if (rtpSession == null) {
			Long key = Long.valueOf(rtpStreamId);
			List<RtpNamedEvent> cachedEventsList = rtpEventCacheMap.get(key);
			if (cachedEventsList == null) {
				// The filtered list itself is stored and later appended to.
				rtpEventCacheMap.put(key, digitEventList);
			}
			else {
				cachedEventsList.addAll(digitEventList);
			}
		}
		else {
			rtpSession.processEvents(rtpStreamId, digitEventList);
			if (rtpSession.isProcessingComplete()) {
				onSessionDone();
			}
		}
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
		
		// e.g. timeout 30000, last packet at 100000 and now 131000 give 31000, so the session ends
		// with a normal reason.
		long quietTime = System.currentTimeMillis() - lastPacketTimeStamp;
		if (quietTime >= smContext.voxTimeout) {
			if (logger.isDebugEnabled()) {
				LogUtility.debug(logger, rtpSession.getSessionId(), "AVP RTP session quiet for " + quietTime + "ms");
			}
			endSession(false);
		}
	}


	@Override
	public void shutdownAllSessions() {
		// Only blocks new sessions; the current one continues.
		shutDown = true;
	}


	@Override
	public void terminateAllSessions() {
		shutDown = true;
		// Ends the current session with the TERMINATED reason.
		endSession(true);
	}
}
