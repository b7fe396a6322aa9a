package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSM action for RTSP PAUSE request
 */
class OnRtspPauseAction extends FsmPassFailAction<FullHttpRequest> {
	private static Logger logger = LoggerFactory.getLogger(OnRtspPauseAction.class);
	
	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
	private RtspRecordingSessionContext rsContext;
	
	// Handle end-of-life CRD for single party call (or call with single recorded party)
	//  Return true if session is over (all parties/calls ended)
	// If we have multiple devices/parties, check to see if the one that ended is in the session (ours!)
	private boolean onEolCrd(ED137Part4BCallRecordData ed137Crd) {
		// If we have single party call (or call with single recorded party)
		//   then terminate session and duration is EOL time minus START time
		boolean hasCallCrd = false;

		// Only CRDs still in the cache are scanned. If none is a radio or telephone call, the
		// whole session ends rather than just one participant's part.
		Collection<ED137Part4BCallRecordData> crdSet = fsmContext.crdCache.values();
		for (ED137Part4BCallRecordData c : crdSet) {
			if (c.isRadioCall() || c.isTelephoneCall()) {
				hasCallCrd = true;
				break;
			}
		}
		boolean endSession = false;
		if (!hasCallCrd) { // None of the call CRD's are active
			fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
			// Session duration is in milliseconds: EOL at 10:00:30 with a start of 10:00:00 gives
			// 30000.
			fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - fsmContext.sessionMetaData.getStartDateTime().getTime());
			endSession = true;
		} else { // There are some call CRD's are active
			// Leave time for participants must be generus! We flush RTP stream, use last timestamp as leave time
			// Find participants
			//  Decrease counter in the cache
			//  Terminate their duration if counter drops to zero
			Participant callingParticipant = null;
			String calling = fsmActionUtility.getCallCalling(ed137Crd);
			if (calling != null) {
				// The cache maps each address to the number of cached CRDs that reference it. An
				// address missing from it is only logged, and no participant is closed.
				Integer refCnt = fsmContext.participantCache.get(calling);
				if (refCnt != null) {
					refCnt--;
					if (refCnt <= 0) {
						fsmContext.participantCache.remove(calling);
						if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache participant: " + calling + ", cnt=" + refCnt);
						for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
							// Only a participant without a leave time is taken, so an earlier leg
							// of the same address that has already left is skipped.
							if (calling.equals(p.getAddress()) && (p.getLeaveDateTime() == null)) {
								callingParticipant = p;
								break;
							}
						}
					} else {
						// Integer is immutable, so the decremented count has to be put back into
						// the map.
						fsmContext.participantCache.put(calling, refCnt);
						if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Update in cache participant: " + calling + ", cnt=" + refCnt);
					}
				} else {
					LogUtility.warn(logger, fsmContext.sessionId, "Participant not in cache: " + calling);
				}
			}

			Participant calledParticipant = null;
			String called = fsmActionUtility.getCallCalled(ed137Crd);
			if (called != null) {
				Integer refCnt = fsmContext.participantCache.get(called);
				if (refCnt != null) {
					refCnt--;
					if (refCnt <= 0) {
						fsmContext.participantCache.remove(called);
						if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache participant: " + called + ", cnt=" + refCnt);
						for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
							if (called.equals(p.getAddress()) && (p.getLeaveDateTime() == null)) {
								calledParticipant = p;
								break;
							}
						}
					} else {
						fsmContext.participantCache.put(called, refCnt);
						if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Update in cache participant: " + called + ", cnt=" + refCnt);
					}
				} else {
					LogUtility.warn(logger, fsmContext.sessionId, "Participant not in cache: " + called);
				}
			}
			
			if ( (callingParticipant != null) || (calledParticipant != null) ) {
				// This stays 0 if neither stream exists.
				long leaveTimestamp = 0;
				if (fsmContext.rtpAvpStream != null) {
					// Flush stream
					fsmContext.rtpAvpStream.flush();
					leaveTimestamp = fsmContext.rtpAvpStream.getLastTimeStamp();
				} else if (fsmContext.rtpIpcStream != null) {
					leaveTimestamp = fsmContext.rtpIpcStream.getLastTimeStamp();
				}
				// Push pending packets to queue via topic sender
				List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();
				for (MediaIpcMessage ipcMsg : ipcMsgList) {
					rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
				}
				
				// Leave time for participants must be generus!
				// There is no packet arrival time, use last stream timestamp as leave time
				if (callingParticipant != null) {
					callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
					// Participant duration is leave minus join in milliseconds, measured from the
					// last stream timestamp rather than from the CRD's EOL time.
					callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime() - callingParticipant.getJoinDateTime().getTime());
				}
				if (calledParticipant != null) {
					calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
					calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime() - calledParticipant.getJoinDateTime().getTime());
				}
				
				// Announce update
				SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
				sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
				sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
				sessionIpcMsg.sessionId = fsmContext.sessionId;
				sessionIpcMsg.timeStamp = leaveTimestamp;
				try {
					sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
				} catch (JAXBException e) {
					LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
				}
				rsContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);
			}
		}
		
		return endSession;
	}

	// Handle CRD for hold on
	//  Pause RTP processing until hold off
	private void onHoldCrd(ED137Part4BCallRecordData ed137Crd) {
		// The pause time is wall-clock time from when the hold CRD was handled, not a stream
		// timestamp.
		fsmContext.pauseTime = System.currentTimeMillis();
		if (fsmContext.rtpAvpStream != null) {
			// Pause stream
			fsmContext.rtpAvpStream.pause();
		} else if (fsmContext.rtpIpcStream != null) {
			// Pause stream
			fsmContext.rtpIpcStream.pause();
		}
		// Push pending packets to queue via topic sender
		List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();
		for (MediaIpcMessage ipcMsg : ipcMsgList) {
			rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
		}
		// The paused flag is set only after the stream is paused and its pending media has been
		// routed.
		fsmContext.isPaused = true;
	}
	
	public OnRtspPauseAction(
			RtspED137Part4BRecordingSessionFsmContext fsmContext,
			RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, 
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
		this.rsContext = this.fsmContext.rsContext;
	}

	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		// Any failure clears up pending actions
		EndProcessingAction endAction = new EndProcessingAction(fsmContext, null, SessionEndReason.INTERNAL_ERROR);
		endAction.execute(true);
		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		ED137Part4BCallRecordData ed137Crd = null;

		// extract CRD from the HTTP payload
		CallRecordData crd = fsmActionUtility.getCallRecordData(httpRequest);
		if (crd != null) {
			// The EOL and hold flags come from this request's CRD, so the cached record must be
			// updated before they are checked. An unknown connref leaves ed137Crd null, and the
			// session then ends.
			ed137Crd = fsmContext.crdCache.get(crd.getConnref());
			if (ed137Crd != null) { // Update cached CRD
				ed137Crd.update(crd); // partial update
				
				// Check if this was EOL and remove from cache
				if (ed137Crd.isEol()) {
					// Removal happens before onEolCrd runs, so the ending CRD no longer counts as
					// an active call there.
					fsmContext.crdCache.remove(crd.getConnref());
					if (logger.isDebugEnabled()) {
						LogUtility.debug(logger, fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
						LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
					}
				}
			} else {
				LogUtility.warn(logger, fsmContext.sessionId, "CRD not in cache: " + crd.getConnref());
				LogUtility.warn(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
			}
		}
		
		// If we do not have CRD here, we did not pause => end session
		boolean endSession = ed137Crd == null;

		if (ed137Crd != null) { // See options
			if (ed137Crd.isEol()) { // If no other ACTIVE calls, then end our session
				endSession = onEolCrd(ed137Crd);
				// If session did not end as a result, device was not in the session anymore
				if (!endSession) {
					// Device was not in the session, pause/mute return true, we can continue processing...
					setPassTransition(null);
				}
			} else if (ed137Crd.isHoldSet() && !ed137Crd.getHold().equals(ED137Part4BCallRecordData.Hold.OFF)) {
				onHoldCrd(ed137Crd); // Pause packet processing
				// Pause/mute return true, we can skip state transition and DONE->PASS action
				setPassTransition(null);
			} else {
				endSession = true; // Unexpected CRD to process
			}
		}
		
		if (endSession) {
			// End current session
			EndProcessingAction endAction = new EndProcessingAction(fsmContext, null, SessionEndReason.NORMAL);
			endAction.execute(false);
			
			if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Switching to session ID: " + fsmContext.groupId);
			// After the session ends, the ID returns to the group ID and metadata is rebuilt from
			// this request. The participant cache is cleared so the next RECORD starts its counts
			// from zero.
			fsmContext.sessionId = fsmContext.groupId; // Session ID back to group ID!
			fsmActionUtility.createSessionMetaData(httpRequest);
			fsmContext.participantCache.clear();
			if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Participant cache cleared");
		}
		
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.OK);

		return pass(httpRequest);
	}


	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.INTERNAL_SERVER_ERROR);

		// onThrowable sets the 500 response itself because fail() does not set one.
		return fail(httpRequest);
	}

}
