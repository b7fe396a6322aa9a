/*
 * Handles an RTSP PAUSE request that carries ED-137 call record data (CRD) inside a recording
 * session state machine. execute reads the CRD from the request and updates the cached record with
 * the same connref, dropping that record from crdCache once it reaches end of life. It then takes
 * one of three paths: end-of-life handling, which either ends the session or marks participants as
 * left; hold handling, which pauses the stream; or ending the session outright. All state is
 * shared through fsmContext, and an OK response is stored before passing. Any throwable yields a
 * 500 response and fail, which force-ends the session.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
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

class OnRtspPauseAction extends FsmPassFailAction<FullHttpRequest>
{
	private static Logger logger=LoggerFactory.getLogger(OnRtspPauseAction.class);
	private RtspED137Part4CRecordingSessionFsmContext fsmContext;
	private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
	private RtspRecordingSessionContext rsContext;
	
	/**
	 * Returns true only when no CRD left in crdCache has a radio or telephone call. execute
	 * removes the ended CRD from the cache before calling this, so that CRD is not counted here.
	 */
	private boolean onEolCrd(ED137Part4CCallRecordData ed137Crd)
	{
		// Get the current set of CRD
		boolean hasCallCrd=false;
		Collection<ED137Part4CCallRecordData> crdSet=fsmContext.crdCache.values();
		for (ED137Part4CCallRecordData c : crdSet)
		{
			// Determine if any across all CRDs have an outstanding call.
			if (c.isRadioCall() || c.isTelephoneCall())
			{
				hasCallCrd=true;
				break;
			}
		}

		// The session continues unless no outstanding call remains
		boolean endSession=false;
		if (!hasCallCrd)
		{
			// Last CRD so all calls are complete =end the session.  Note that the EOL time could
			// be updated by a CRD update above.
			fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
			// Duration is in milliseconds since both values come from Date.getTime; for example, a
			// start of 1000 and an EOL of 61000 give 60000.
			fsmContext.sessionMetaData.setDuration(
					ed137Crd.getEolTime().getTime()-fsmContext.sessionMetaData.getStartDateTime().getTime());
			endSession=true;
		}
		else
		{
			// At least one outstanding call so remove this participant
			Participant callingParticipant=null;
			String calling=fsmActionUtility.getCallCalling(ed137Crd);
			if (calling != null)
			{
				// participantCache holds a reference count per address, reduced by one for each
				// ended CRD. A count of 2 becomes 1 and is stored back; a count of 1 becomes 0, so
				// the entry is removed and the participant is marked as left.
				Integer refCnt=fsmContext.participantCache.get(calling);
				if (refCnt != null)
				{
					refCnt--;
					if (refCnt <= 0)
					{
						fsmContext.participantCache.remove(calling);
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,fsmContext.sessionId,
									"Remove from cache participant: "+calling+", cnt="+refCnt);
						}
						// Picks the first metadata participant with this address that has no leave
						// time yet, so an earlier stint that already ended is skipped.
						for (Participant p : fsmContext.sessionMetaData.getParticipants())
						{
							if (calling.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
							{
								callingParticipant=p;
								break;
							}
						}
					}
					else
					{
						// The decrement rebinds the local Integer only, so the new count must be
						// put back into the map.
						fsmContext.participantCache.put(calling, refCnt);
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,fsmContext.sessionId,
									"Update in cache participant: "+calling+", cnt="+refCnt);
						}
					}
				}
				else
				{
					LogUtility.warn(logger,fsmContext.sessionId,
							"Participant not in cache: "+calling);
				}
			}

			// Applies the same reference counting to the called party as to the calling party
			// above.
			Participant calledParticipant=null;
			String called=fsmActionUtility.getCallCalled(ed137Crd);
			if (called != null)
			{
				Integer refCnt=fsmContext.participantCache.get(called);
				if (refCnt != null)
				{
					refCnt--;
					if (refCnt <= 0)
					{
						fsmContext.participantCache.remove(called);
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,fsmContext.sessionId,
									"Remove from cache participant: "+called+", cnt="+refCnt);
						}
						for (Participant p : fsmContext.sessionMetaData.getParticipants())
						{
							if (called.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
							{
								calledParticipant=p;
								break;
							}
						}
					}
					else
					{
						fsmContext.participantCache.put(called, refCnt);
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,fsmContext.sessionId,
									"Update in cache participant: "+called+", cnt="+refCnt);
						}
					}
				}
				else
				{
					LogUtility.warn(logger,fsmContext.sessionId,
							"Participant not in cache: "+called);
				}
			}
			
			// A metadata UPDATE is sent only when at least one participant actually reached a
			// count of zero.
			if (callingParticipant != null || calledParticipant != null)
			{
				// Stays 0 when neither stream is set. The AVP stream is flushed before its last
				// timestamp is read, while the IPC stream is read without a flush.
				long leaveTimestamp=0;
				if (fsmContext.rtpAvpStream != null)
				{
					fsmContext.rtpAvpStream.flush();
					leaveTimestamp=fsmContext.rtpAvpStream.getLastTimeStamp();
				}
				else if (fsmContext.rtpIpcStream != null)
				{
					leaveTimestamp=fsmContext.rtpIpcStream.getLastTimeStamp();
				}

				// Forward all remaining MESSAGEs
				List<MediaIpcMessage> ipcMsgList=fsmContext.mediaMessageSequencer.getAll();
				for (MediaIpcMessage ipcMsg : ipcMsgList)
				{
					rsContext.sessionTopicSender.route(ipcMsg,fsmContext.sessionId);
				}

				if (callingParticipant != null)
				{
					// Leave time is the stream's last timestamp, and the duration is leave minus
					// join in milliseconds.
					callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
					callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime()
							-callingParticipant.getJoinDateTime().getTime());
				}

				if (calledParticipant != null)
				{
					calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
					calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime()
							-calledParticipant.getJoinDateTime().getTime());
				}

				// The UPDATE carries the whole session metadata as XML, with a per-session
				// sequence number and the leave timestamp.
				SessionIpcMessage sessionIpcMsg=new SessionIpcMessage();
				sessionIpcMsg.messageType=SessionIpcMessageType.UPDATE;
				sessionIpcMsg.sequenceNumber=rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
				sessionIpcMsg.sessionId=fsmContext.sessionId;
				sessionIpcMsg.timeStamp=leaveTimestamp;
				try
				{
					sessionIpcMsg.messagePayload=SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
				}
				catch (JAXBException e)
				{
					// If serialization fails, the error is logged and the message is still routed
					// without an assigned payload.
					LogUtility.error(logger,fsmContext.sessionId,"Cannot create IPC payload",e);
				}
				rsContext.sessionTopicSender.route(sessionIpcMsg,fsmContext.sessionId);
			}
		}
		
		return(endSession);
	}

	/**
	 * Records the wall-clock pause time and pauses the AVP stream, or the IPC stream only when
	 * there is no AVP stream. It then drains the media sequencer and sets isPaused. Unlike the
	 * no-CRD action, it does not check isPaused first.
	 */
	private void onHoldCrd(ED137Part4CCallRecordData ed137Crd)
	{
		// Put the Participant on hold by pausing
		fsmContext.pauseTime=System.currentTimeMillis();
		if (fsmContext.rtpAvpStream != null)
		{
			fsmContext.rtpAvpStream.pause();
		}
		else if (fsmContext.rtpIpcStream != null)
		{
			fsmContext.rtpIpcStream.pause();
		}
		
		// Forward all remaining MESSAGEs
		List<MediaIpcMessage> ipcMsgList=fsmContext.mediaMessageSequencer.getAll();
		for (MediaIpcMessage ipcMsg : ipcMsgList)
		{
			rsContext.sessionTopicSender.route(ipcMsg,fsmContext.sessionId);
		}
		
		fsmContext.isPaused=true;
	}

	/**
	 * rsContext is read from fsmContext, so fsmContext must not be null.
	 */
	public OnRtspPauseAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
			RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility,
			FsmTransition passTransition,
			FsmTransition failTransition)
	{
		super(passTransition, failTransition);
		this.fsmContext=fsmContext;
		this.fsmActionUtility=fsmActionUtility;
		this.rsContext=this.fsmContext.rsContext;
	}
	
	/**
	 * Ends the session with INTERNAL_ERROR before returning the base fail transition.
	 */
	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest)
	{
		// Failed so force end the session
		EndProcessingAction endAction=new EndProcessingAction(fsmContext,null,SessionEndReason.INTERNAL_ERROR);
		endAction.execute(true);
		return(super.fail(httpRequest));
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest)
	{
		ED137Part4CCallRecordData ed137Crd=null;

		// A null result leaves ed137Crd null, which leads to the session being ended below.
		CallRecordData crd=fsmActionUtility.getCallRecordData(httpRequest);
		if (crd != null)
		{
			// Look for CRD cache to update
			ed137Crd=fsmContext.crdCache.get(crd.getConnref());
			if (ed137Crd != null)
			{
				// Found in cache so just update
				ed137Crd.update(crd);
				
				// End of life?
				if (ed137Crd.isEol())
				{
					// Remove from cache since no longer need it
					fsmContext.crdCache.remove(crd.getConnref());
					if (logger.isDebugEnabled())
					{
						LogUtility.debug(logger,fsmContext.sessionId,
								"Remove from cache CRD: "+crd.getConnref());
						LogUtility.debug(logger,fsmContext.sessionId,
								"CRD cache size: "+fsmContext.crdCache.size());
					}
				}
			}
			else
			{
				// Cache miss
				LogUtility.warn(logger,fsmContext.sessionId,
						"CRD not in cache: "+crd.getConnref());
				LogUtility.warn(logger,fsmContext.sessionId,
						"CRD cache size: "+fsmContext.crdCache.size());
			}
		}

		// Without a cached CRD the session is ended
		boolean endSession=(ed137Crd == null);
		if (ed137Crd != null)
		{
			// End of life is checked first, so an EOL CRD is handled as EOL even if hold is set.
			if (ed137Crd.isEol())
			{
				// EOL
				endSession=onEolCrd(ed137Crd);
				
				// If the session continues, remain in the current state
				if (!endSession) setPassTransition(null);
			}
			else if (ed137Crd.isHoldSet() && !ed137Crd.getHold().equals(ED137Part4CCallRecordData.Hold.OFF))
			{
				// HOLD
				onHoldCrd(ed137Crd);
				
				// Always stay in a paused state, no transition
				setPassTransition(null);
			}
			else
			{
				// A cached CRD that is neither at end of life nor on an active hold ends the
				// session.
				endSession=true;
			}
		}

		if (endSession)
		{
			// End the current session and switch to the group session ID
			EndProcessingAction endAction=new EndProcessingAction(fsmContext,null,SessionEndReason.NORMAL);
			endAction.execute(false);
			if (logger.isDebugEnabled())
			{
				LogUtility.debug(logger,fsmContext.sessionId,
						"Switching to session ID: "+fsmContext.groupId);
			}
			// From here on, logs and messages use groupId as the session ID, and
			// createSessionMetaData builds metadata for it from the request.
			fsmContext.sessionId=fsmContext.groupId;
			
			// Get new session metadata
			fsmActionUtility.createSessionMetaData(httpRequest);
			
			// Start with fresh participant cache
			fsmContext.participantCache.clear();
			if (logger.isDebugEnabled())
			{
				LogUtility.debug(logger,fsmContext.sessionId,
						"Participant cache cleared");
			}
		}
		
		// OK is set on every path that does not throw, including when the session ends.
		fsmContext.rtspResponse=fsmActionUtility.getResponse(httpRequest,RtspResponseStatuses.OK);
		return(pass(httpRequest));
	}

	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
	{
		// Logs the throwable, sets a 500 response, and goes through fail, which force-ends the
		// session.
		LogUtility.error(logger,fsmContext.sessionId,"Unexpected",t);
		fsmContext.rtspResponse=fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.INTERNAL_SERVER_ERROR);
		return(fail(httpRequest));
	}
}
