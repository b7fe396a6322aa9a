/*
 * Answers RTSP GET_PARAMETER. A request with no body gets 200 OK. A text/parameters body gets 451
 * Parameter Not Understood, echoing one requested parameter. Any other body gets 400 Bad Request.
 * Every normal path takes the pass transition; only an unexpected throwable leads to a 500 and the
 * fail transition.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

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

class OnRtspGetParameterAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspGetParameterAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;

    /**
     * No transitions are passed to the superclass, so pass and fail return whatever it holds by
     * default.
     */
    public OnRtspGetParameterAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
                                    RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility) {
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {

        ByteBuf content = httpRequest.content();

        // A body with nothing readable gets a plain 200 OK.
        if (! content.isReadable()) {
            fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);
            return pass(httpRequest);
        }

        HttpHeaders httpHeaders = httpRequest.headers();
        String contentType = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);

        if ("text/parameters".equals(contentType)) {
            // Trim runs before the split, so a trailing CRLF leaves no empty last token. Example:
            // "a\r\nb\r\n" becomes ["a","b"].
            String contentText = content.toString(CharsetUtil.US_ASCII).trim();
            String[] csTokens = contentText.split("\\r\\n");
            // Only the first requested parameter is reported back as not understood
            for (String line : csTokens) {
                // The split removed the line ending, so it is added back. For the example above
                // the body is "a\r\n". A whitespace-only body yields one empty token and a body of
                // just "\r\n".
                ByteBuf lineBuffer = Unpooled.copiedBuffer(line + "\r\n", CharsetUtil.US_ASCII);
                fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                                                                       RtspResponseStatuses.PARAMETER_NOT_UNDERSTOOD,
                                                                       contentType,
                                                                       lineBuffer);
                return pass(httpRequest);
            }
        }

        // Reached for any content type other than text/parameters, or a missing one; it is still a
        // pass.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.BAD_REQUEST);

        return pass(httpRequest);
    }

    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        // The 500 response is stored first so the client gets a reply on the fail path.
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
