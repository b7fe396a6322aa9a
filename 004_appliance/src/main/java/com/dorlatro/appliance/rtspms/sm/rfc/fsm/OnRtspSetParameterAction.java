/*
 * Handles RTSP SET_PARAMETER for a recording session. A session-metadata body is merged into the
 * context metadata. Pending media is then routed, followed by an UPDATE message stamped with the
 * latest stream time. A text/parameters body is answered PARAMETER_NOT_UNDERSTOOD, and an empty
 * body or any other content type gets BAD_REQUEST. Only metadata parse and payload failures take
 * the fail path; the rejections return pass, so the session carries on.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataUtility;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspSetParameterAction extends FsmPassFailAction<FullHttpRequest> {
	private static Logger logger = LoggerFactory.getLogger(OnRtspSetParameterAction.class);
	private RtspRfcRecordingSessionFsmContext fsmContext;
	private RtspRecordingSessionContext rsContext;

	public OnRtspSetParameterAction(RtspRfcRecordingSessionFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);

		this.fsmContext = fsmContext;
		this.rsContext = fsmContext.rsContext;
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		
		ByteBuf content = httpRequest.content();
		if (content.isReadable()) {
			HttpHeaders httpHeaders = httpRequest.headers();
			String contentType = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);

			// Calling equals on the constant means a missing Content-Type header, which yields
			// null, simply falls through to the later branches.
			if ("application/vnd.dorlatro.smd+xml".equals(contentType)) {
				try {
					SessionMetaData smd = SessionMetaDataXmlUtility.fromXml(content.toString(CharsetUtil.US_ASCII));
					// Unlike RECORD, new metadata is merged into the existing metadata rather than
					// replacing it.
					fsmContext.sessionMetaData = SessionMetaDataUtility.mergeSessionMetaData(fsmContext.sessionMetaData,
							smd);
				} catch (JAXBException e) {
					LogUtility.error(logger, fsmContext.sessionId, "Invalid Northwind session meta data", e);

					fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST,
							rsContext.rtspSessionHelper.getTrailingHeaders());
					return fail(httpRequest);
				}

				// The update is stamped with the latest time stamp of all streams
				long streamTime = 0;
				// streamTime starts at 0, so with no streams the UPDATE is stamped 0.
				for (RtpAvpStream rtpAvpStream : fsmContext.rtpUdpStreamVector) {
					// Only UDP streams are flushed, before their last time stamp is read and
					// before the sequencer is drained.
					rtpAvpStream.flush();
					// Keeps the maximum; last time stamps of 1200 and 900 give 1200.
					streamTime = streamTime < rtpAvpStream.getLastTimeStamp() ? rtpAvpStream.getLastTimeStamp(): streamTime;
				}
				
				for (RtpAudioIpcStream rtpIpcStream : fsmContext.rtpIpcStreamMap.values()) {
					streamTime = streamTime < rtpIpcStream.getLastTimeStamp() ? rtpIpcStream.getLastTimeStamp(): streamTime;
				}

				// Pending media is routed before the UPDATE, so it precedes the update on the
				// session topic.
				List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();

				for (MediaIpcMessage ipcMsg : ipcMsgList) {
					rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
				}

				// Send session meta data to IPC infrastructure
				SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
				sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
				// Continues the sequence started by RECORD for this session ID.
				sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
				sessionIpcMsg.sessionId = fsmContext.sessionId;
				sessionIpcMsg.timeStamp = streamTime;
				try {
					sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
				} catch (JAXBException e) {
					LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);

					fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR,
							rsContext.rtspSessionHelper.getTrailingHeaders());
					return fail(httpRequest);
				}
				rsContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);
				
				// Send RTSP response to client
				fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.OK,
						rsContext.rtspSessionHelper.getTrailingHeaders());
				return pass(httpRequest);
			}
			else if ("text/parameters".equals(contentType)) {
				String contentText = content.toString(CharsetUtil.US_ASCII).trim();
				// For a non-empty body, split always yields at least one element, even when the
				// trimmed text is empty. The loop therefore always returns, and the final
				// BAD_REQUEST is reached only for an empty body or an unrecognised type.
				String [] csTokens = contentText.split("\\r\\n");

				// Only the first parameter is reported back as not understood
				for (String token: csTokens) {
					// The rejected parameter line is echoed back with a CRLF as a text/parameters
					// body.
					ByteBuf buffer = Unpooled.copiedBuffer(token + "\r\n", CharsetUtil.US_ASCII);
					fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest,
							RtspResponseStatuses.PARAMETER_NOT_UNDERSTOOD, rsContext.rtspSessionHelper.getTrailingHeaders(),
							contentType, buffer);
					return pass(httpRequest);
				}
			}
		}

		// Still returns pass, so a malformed request leaves the session running.
		fsmContext.rtspResponse = RtspUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST,
				rsContext.rtspSessionHelper.getTrailingHeaders());
		return pass(httpRequest);
	}

	@Override
	public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {

		// This class does not override fail, so no end processing is triggered here, and no
		// response is set by this handler.
		LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);

		return fail(httpRequest);
	}
}
