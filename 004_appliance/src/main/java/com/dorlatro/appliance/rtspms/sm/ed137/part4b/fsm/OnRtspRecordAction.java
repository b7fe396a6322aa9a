package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.util.Collection;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FSM action for RTSP RECORD request
 */
class OnRtspRecordAction extends FsmPassFailAction<FullHttpRequest> {
	private static Logger logger = LoggerFactory.getLogger(OnRtspRecordAction.class);

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;
	private RtspRecordingSessionContext rsContext;
	/**
	 * This records whether an ANNOUNCEMENT was routed by this action, so fail() can announce first
	 * and the session can then be closed.
	 */
	private boolean sessionAnnounced;
	
	public OnRtspRecordAction(
			RtspED137Part4BRecordingSessionFsmContext fsmContext,
			RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility,
			FsmTransition passTransition, 
			FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
		this.rsContext = this.fsmContext.rsContext;
		this.sessionAnnounced = false;
	}

	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		// If session was not announced yet, announce it first so that it can be closed
		if (!sessionAnnounced) {
			rsContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);

			SessionIpcMessage ipcMsg = new SessionIpcMessage();
			ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
			ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
			ipcMsg.sessionId = fsmContext.sessionId;
			ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();
			try {
				ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
			} catch (JAXBException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
				// Ignore, we cannot announce session and do not have payload for announcement.
				rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
				return super.fail(httpRequest);
			}
			rsContext.sessionTopicSender.openRoute(fsmContext.sessionId);
			rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
		}
		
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
			// Get from cache or cache it
			ed137Crd = fsmContext.crdCache.get(crd.getConnref());
			if (ed137Crd == null) { // Cache CRD
				ed137Crd = new ED137Part4BCallRecordData(crd);
				fsmContext.crdCache.put(crd.getConnref(), ed137Crd);
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Add to cache CRD: " + crd.getConnref());
					LogUtility.debug(logger, fsmContext.sessionId, "CRD cache size: " + fsmContext.crdCache.size());
				}
			} else { // Update cached CRD
				ed137Crd.update(crd); // For request is full update but CRD might not!
				if (logger.isDebugEnabled()) {
					LogUtility.debug(logger, fsmContext.sessionId, "Update in cache CRD: " + crd.getConnref());
				}
			}
		}
		
		// ED-137 spec. does not say what to do if CRD was not given with RTSP request.
		// We cannot switch session and report in call record?
		// We can do it like in part 4C -> leave new session ID the same as old session ID?
		// Or, we can record participants as some dummy array?
		// For now, we wil just try to take a first CRD that is call-related and create new session ID
		if (ed137Crd == null) {
			// Without a CRD in the request, the first telephone or radio call CRD in cache
			// iteration order is used. Both branches stop at the first match.
			Collection<ED137Part4BCallRecordData> ed137CrdList = fsmContext.crdCache.values();
			for (ED137Part4BCallRecordData tmpEd137Crd : ed137CrdList) {
				if (tmpEd137Crd.isTelephoneCall()) {
					ed137Crd = tmpEd137Crd;
					break;
				} else if (tmpEd137Crd.isRadioCall()) {
					ed137Crd = tmpEd137Crd;
					break;
				}
			}
		}

		// Switch session
		fsmContext.sessionInstance++;
		StringBuffer sb = new StringBuffer();
		sb.append(fsmContext.groupId);
		sb.append("-");
		sb.append(fsmContext.sessionInstance);
		if (logger.isDebugEnabled()) LogUtility.debug(logger, fsmContext.sessionId, "Switching to session ID: " + sb.toString());
		fsmContext.sessionId = sb.toString();
		// Create and send announcement
		fsmActionUtility.createSessionMetaData();
		// The sequence must be started before getNextSeqNo, so the ANNOUNCEMENT takes the first
		// number and START the next.
		rsContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		ipcMsg.sessionId = fsmContext.sessionId;
		ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
			// The sequence is ended and no route has been opened yet. Since sessionAnnounced is
			// still false, fail() then tries the announcement again.
			rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
			fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
					RtspResponseStatuses.INTERNAL_SERVER_ERROR);
			return fail(httpRequest);
		}
		rsContext.sessionTopicSender.openRoute(fsmContext.sessionId);
		rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
		sessionAnnounced = true;
		
		// Send START
		long sessionStartTime = fsmContext.sessionMetaData.getStartDateTime().getTime();
		// START uses the later of the metadata start and the CRD connect time: with a start of
		// 1000 and a connect time of 1500, 1500 is used.
		if ( (ed137Crd != null) && (ed137Crd.isConnectTimeSet())
				&& (sessionStartTime < ed137Crd.getConnectTime().getTime()) ) {
			sessionStartTime = ed137Crd.getConnectTime().getTime();
		}
		ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		ipcMsg.sessionId = fsmContext.sessionId;
		ipcMsg.timeStamp = sessionStartTime;
		rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

		// Start RTP processing
		if (fsmContext.rtpAvpStream != null) {
			try {
				fsmContext.rtpAvpStream.open();
				// The stream gets the same start time as the START message so that media
				// timestamps line up with it.
				fsmContext.rtpAvpStream.start(fsmContext.sessionId, 1, sessionStartTime);
			} catch (IOException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot start RTP processing", e);
				fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
						RtspResponseStatuses.INTERNAL_SERVER_ERROR);
					return fail(httpRequest);
			}
			// A stream is added to the provider list only after it has started, and the sequencer
			// below is built from that list.
			fsmContext.mediaMessageProviderList.add(fsmContext.rtpAvpStream);
		} else if (fsmContext.rtpIpcStream != null) {
			try {
				fsmContext.rtpIpcStream.start(fsmContext.sessionId, 1, sessionStartTime);
			} catch (IOException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot start RTP processing", e);
				fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
						RtspResponseStatuses.INTERNAL_SERVER_ERROR);
					return fail(httpRequest);
			}
			fsmContext.mediaMessageProviderList.add(fsmContext.rtpIpcStream);
		} else { // Cannot be
			LogUtility.error(logger, fsmContext.sessionId, "RTP transport not available!?");
			fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, 
					RtspResponseStatuses.INTERNAL_SERVER_ERROR);
				return fail(httpRequest);
		}

		// Now can create media stream sequencer
		fsmContext.mediaMessageSequencer = new MediaIpcMessageSequencer(fsmContext.mediaMessageProviderList);

		// What to return in request?
		// ED-137 does not say what to do if CRD for RTSP request was NULL (CRD cache lookup just did not work)
		// We will just return the active CRD with minimum information (CONNREF) and send it back to remote party.
		// If no active CRD is available at all, the response is sent without content.
		if (ed137Crd == null) {
			fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
			return pass(httpRequest);
		}
		// Only the connref is echoed, inserted into the XML as it stands and encoded as US-ASCII.
		String responseContent = "<call-record-data connref=\"" + ed137Crd.getConnref() + "\"/>\r\n";
		String responseType = "application/x-crd+xml";
		ByteBuf bb = Unpooled.copiedBuffer(responseContent, CharsetUtil.US_ASCII);
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.OK,
				responseType, bb);

		return pass(httpRequest);
	}


	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
		
		// onThrowable sets the 500 response itself because fail() does not set one.
		fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
				RtspResponseStatuses.INTERNAL_SERVER_ERROR);

		return fail(httpRequest);
	}

}
