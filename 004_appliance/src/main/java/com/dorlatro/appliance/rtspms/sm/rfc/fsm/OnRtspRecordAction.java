/*
 * Handles RTSP RECORD. It optionally replaces the session metadata from the request body, then
 * announces the session on the session topic. ANNOUNCEMENT and START go out with consecutive
 * sequence numbers, both stamped with the session start time. It then opens and starts each UDP
 * RTP stream and starts each IPC stream, giving them consecutive stream IDs. Finally it builds the
 * media sequencer that PAUSE and SET_PARAMETER later drain, and answers OK. sessionAnnounced tells
 * fail whether the announcement still has to be sent before the session can be ended.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.io.IOException;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspRecordAction extends FsmPassFailAction<FullHttpRequest> {
	private static Logger logger = LoggerFactory.getLogger(OnRtspRecordAction.class);
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;
	
	/**
	 * Becomes true only once the ANNOUNCEMENT has been routed. The stream start loops can fail
	 * after that point, and when they do, fail skips straight to end processing.
	 */
	private boolean sessionAnnounced;
	
	public OnRtspRecordAction(RtspRfcRecordingSessionFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.rsContext = fsmContext.rsContext;
		
		this.sessionAnnounced = false;
	}
	
	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		// Announce the session first if not yet done, so that it can be ended
		if (! sessionAnnounced) {
			// Rebuilds the same ANNOUNCEMENT that execute sends, so end processing has an
			// announced session to close. This covers failures on the bad-metadata and payload
			// paths.
			rsContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);
			SessionIpcMessage ipcMsg = new SessionIpcMessage();
			ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
			ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
			ipcMsg.sessionId = fsmContext.sessionId;
			// On the bad-XML path this is the metadata held before the request, because the failed
			// fromXml never assigned it.
			ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();
			try {
				ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
			} catch (JAXBException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
				// If even this payload cannot be built, the sequence is closed and fail returns
				// without running end processing.
				rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);

				return super.fail(httpRequest);
			}
			rsContext.sessionTopicSender.openRoute(fsmContext.sessionId);
			rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
		}
		// End the session as an internal error
 		EndProcessingAction endAction = new EndProcessingAction(fsmContext);
		endAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
		endAction.execute();

		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		
		ByteBuf content = httpRequest.content();
		// An empty body keeps whatever metadata is already in the context.
		if (content.isReadable()) {
			HttpHeaders httpHeaders = httpRequest.headers();
			String contentType = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);
			
			// Only this exact content type is parsed; any other type is logged and ignored,
			// leaving the metadata unchanged.
			if ("application/vnd.dorlatro.smd+xml".compareTo(contentType) == 0) {
				try {
					fsmContext.sessionMetaData = SessionMetaDataXmlUtility.fromXml(content.toString(CharsetUtil.US_ASCII));
					if (! fsmContext.sessionId.equals(fsmContext.sessionMetaData.getSessionId())) {
						if (logger.isDebugEnabled()) {
							LogUtility.debug(logger, fsmContext.sessionId,
									"Switching to session ID: " + fsmContext.sessionMetaData.getSessionId());
						}
						// From here on, sequence numbers, routes and stream starts all use the ID
						// carried in the metadata rather than the one the context had.
						fsmContext.sessionId = fsmContext.sessionMetaData.getSessionId();
					}
				} catch (JAXBException e) {
					LogUtility.error(logger, fsmContext.sessionId, "Invalid Northwind session meta data", e);
					
					fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST,
							rsContext.rtspSessionHelper.getTrailingHeaders());
					return fail(httpRequest);
				}
			}
			else {
				LogUtility.warn(logger, fsmContext.sessionId, "Unsupported meta data: " + contentType);
			}
		}

		// Used as the time stamp of both session messages and as the base time passed to each
		// stream's start.
		long sessionStartTime = fsmContext.sessionMetaData.getStartDateTime().getTime();
		// The sequence must be started before getNextSeqNo, so ANNOUNCEMENT gets the first number
		// and START the next.
		rsContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);
		// Send session meta data to IPC infrastructure
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		ipcMsg.sessionId = fsmContext.sessionId;
		ipcMsg.timeStamp = sessionStartTime;
		try {
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
		} catch (JAXBException e) {
			LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
			rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);

			fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
					rsContext.rtspSessionHelper.getTrailingHeaders());
			return fail(httpRequest);
		}
		// The route is opened before the first message is routed on it.
		rsContext.sessionTopicSender.openRoute(fsmContext.sessionId);
		rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
		this.sessionAnnounced = true;

		ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
		ipcMsg.sessionId = fsmContext.sessionId;
		ipcMsg.timeStamp = sessionStartTime;
		rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

		// Start RTP stream processing
		for (RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector) {
			// Open and start-processing media stream
			try {
				rtpAvpStream.open();
				// nextIpcStreamId is incremented only after a stream starts. If it holds N, two
				// UDP streams get N and N+1 and the first IPC stream gets N+2.
				rtpAvpStream.start(fsmContext.sessionId, fsmContext.nextIpcStreamId, sessionStartTime);
				fsmContext.nextIpcStreamId++;
			} catch (IOException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot start RTP processing", e);

				fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
						rsContext.rtspSessionHelper.getTrailingHeaders());
				// A failure on any stream stops the loop, sets a 500 response and ends the session
				// through fail.
				return fail(httpRequest);
			}
		}
		
		for (RtpAudioIpcStream rtpIpcStream : fsmContext.rtpIpcStreamMap.values()) {
			// Start-processing media stream
			try {
				rtpIpcStream.start(fsmContext.sessionId, fsmContext.nextIpcStreamId, sessionStartTime);
				fsmContext.nextIpcStreamId++;
			} catch (IOException e) {
				LogUtility.error(logger, fsmContext.sessionId, "Cannot start RTP processing", e);

				fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
						rsContext.rtspSessionHelper.getTrailingHeaders());
				return fail(httpRequest);
			}
		}
		
		// Sequence media messages from all streams
		fsmContext.mediaMessageProviderList.addAll(fsmContext.rtpUdpStreamVector);
		fsmContext.mediaMessageProviderList.addAll(fsmContext.rtpIpcStreamMap.values());
		// Only this action creates the sequencer; the pause and set-parameter actions read it from
		// the context.
		fsmContext.mediaMessageSequencer = new MediaIpcMessageSequencer(fsmContext.mediaMessageProviderList);
		
		// Send RTSP response to client
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.OK,
				rsContext.rtspSessionHelper.getTrailingHeaders());
		return pass(httpRequest);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {

		// Logs the throwable and sets a 500 response; fail then announces the session if needed
		// and ends it.
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);

		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
				rsContext.rtspSessionHelper.getTrailingHeaders());
		return fail(httpRequest);
	}
}
