package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A finite state machine (FSM) action to handle an GET_PARAMETER message from a client. 
 * <p>
 * This is primarily to get one or more parameters.
 * <p>
 * <ul>
 * <li> Get the requested parameters.
 * <li> Prepare the RTSP response.
 * </ul>
 */
class OnRtspGetParameterAction extends FsmPassFailAction<FullHttpRequest> {

	// CONSTANTS

	private static Logger logger = LoggerFactory.getLogger(OnRtspGetParameterAction.class);

	// MEMBERS

	private RtspED137Part4BRecordingSessionFsmContext fsmContext;
	private RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility;

	// TYPE SPECIFIC CONSTRUCTORS

	/**
	 * Creates the action. 
	 */
	public OnRtspGetParameterAction(RtspED137Part4BRecordingSessionFsmContext fsmContext, RtspED137Part4BRecordingSessionFsmActionUtility fsmActionUtility) {
		this.fsmContext = fsmContext;
		this.fsmActionUtility = fsmActionUtility;
	}

	// INTERFACE [FsmPassFailAction] IMPLEMENTATION

	@Override
	protected FsmTransition fail(FullHttpRequest httpRequest) {
		return super.fail(httpRequest);
	}

	@Override
	public FsmTransition execute(FullHttpRequest httpRequest) {
		ByteBuf cb = httpRequest.content();
		// Covers an empty body, for example a keep-alive style request.
		if(!cb.isReadable()) {
			// A request without a body gets an OK response.
			this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
			// An OK with no body, and still a pass.
			return this.pass(httpRequest);
		}
		
		HttpHeaders httpHeaders = httpRequest.headers();
		String ct = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);
		
		// For now we only support 'text/parameters'.
		if ("text/parameters".equals(ct)) {
			// Extract the input string.
			String cs = cb.toString(CharsetUtil.US_ASCII).trim();
			// Parse the GET PARAMETERS.
			String[] csTokens = cs.split("\\r\\n");
			for (String t : csTokens) {
				// Only the first line is echoed, with CRLF restored. For example, a body "a\r\nb"
				// gives the response body "a\r\n".
				ByteBuf bb = Unpooled.copiedBuffer(t + "\r\n", CharsetUtil.US_ASCII);
				// Respond for the first parameter only and return.
				this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.PARAMETER_NOT_UNDERSTOOD, ct, bb);
				// This is a pass even though the status is PARAMETER_NOT_UNDERSTOOD.
				return this.pass(httpRequest);
			}
		}
		
		// The given media type is not supported.
		this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST);

		// For now continue as pass.
		return this.pass(httpRequest);
	}

	@Override
	public FsmTransition onThrowable(Throwable throwable, FullHttpRequest httpRequest) {
		LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", throwable);
		this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
		return this.fail(httpRequest);
	}

}
