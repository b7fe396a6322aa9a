package com.dorlatro.stream.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpMessage;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.util.CharsetUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Traces RTSP requests and responses to the log when tracing is enabled.
 * The content of a message is read without moving its buffer's read index,
 * so a traced message can still be sent or processed afterwards.
 */
public class RtspTracer {
    private static Logger logger = LoggerFactory.getLogger(RtspTracer.class);

    /**
     * Whether RTSP messages are traced
     */
    private volatile boolean traceRtsp;

    /**
     * Construct a tracer.
     *
     * @param traceRtsp {@code true} to trace messages from the start
     */
    public RtspTracer(boolean traceRtsp) {
	this.traceRtsp = traceRtsp;
    }

    /**
     * Enable or disable the tracing of RTSP messages.
     *
     * @param traceRtsp {@code true} to trace messages
     */
    public void setTraceRtsp(boolean traceRtsp) {
	this.traceRtsp = traceRtsp;
    }

    /**
     * Trace an RTSP request.
     *
     * @param httpRequest the request
     */
    public void traceMessage(FullHttpRequest httpRequest) {
	if (!traceRtsp || httpRequest == null)
	    return;

	String startLine = httpRequest.method() + " " + httpRequest.uri() + " " + httpRequest.protocolVersion();
	logger.info(format(startLine, httpRequest));
    }

    /**
     * Trace an RTSP response.
     *
     * @param httpResponse the response
     */
    public void traceMessage(FullHttpResponse httpResponse) {
	if (!traceRtsp || httpResponse == null)
	    return;

	String startLine = httpResponse.protocolVersion() + " " + httpResponse.status();
	logger.info(format(startLine, httpResponse));
    }

    /**
     * Format a message as its start line, its headers and its content.
     *
     * @param startLine the request or status line
     * @param httpMessage the message
     * @return the formatted message
     */
    static String format(String startLine, FullHttpMessage httpMessage) {
	StringBuilder sb = new StringBuilder();
	sb.append(startLine).append("\r\n");

	HttpHeaders headers = httpMessage.headers();
	for (Map.Entry<String, String> h : headers) {
	    sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
	}
	sb.append("\r\n");

	// Read the content without touching the read index of the buffer
	ByteBuf content = httpMessage.content();
	if (content != null && content.isReadable()) {
	    sb.append(content.toString(content.readerIndex(), content.readableBytes(), CharsetUtil.UTF_8));
	}
	return sb.toString();
    }
}
