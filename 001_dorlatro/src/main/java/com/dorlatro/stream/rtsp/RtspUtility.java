package com.dorlatro.stream.rtsp;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspVersions;

/**
 * Utilities for supporting the RTSP implementation that we need to make to a generic implementation.
 */
public class RtspUtility {

    /**
     * Construct the basic response onto which all further responses are built
     * Basic means CSeq, Session header and the trailingHeaders parameter.
     *
     * @param httpRequest Request to which we are responding
     * @param status Status code for the response
     * @param trailingHeaders All additional headers to return
     *
     * @return The non-recycled, basic response with the RTSP version 1.0
     */
    public static FullHttpResponse getBaseResponse(FullHttpRequest httpRequest, HttpResponseStatus status, HttpHeaders trailingHeaders) {
    	// Only the CSeq and Session headers are taken from the request. All other request headers
    	// are ignored.
    	HttpHeaders httpHeaders = httpRequest.headers();
    	// The Session header value is echoed unchanged, including any parameters the client sent
    	// with it.
    	String sid = httpHeaders.get(RtspHeaderNames.SESSION);
    	// The response is always RTSP/1.0, whatever version the request carried. It has an empty
    	// body until content is added.
    	FullHttpResponse httpResponse = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, status);

    	// Make sure we repeat the CSeq back to the caller as per the RFC
    	httpResponse.headers().add(RtspHeaderNames.CSEQ, httpHeaders.get(RtspHeaderNames.CSEQ));

    	// If a session was supplied, repeat the session ID as per the RFC
    	if (sid != null) {
    	    // Requests without a Session header, such as those before SETUP, get no Session header
    	    // in the response.
    	    httpResponse.headers().add(RtspHeaderNames.SESSION, sid);
    	}

    	// Add any trailing headers we have passed to us (e.g. Transport for an SETUP)
    	if (trailingHeaders != null && !trailingHeaders.isEmpty()) httpResponse.headers().add(trailingHeaders);

    	// All done, the headers are sorted and any specific headers can be added by the handler
    	return httpResponse;
    }

    /**
     * Construct the basic response onto which all further responses are built
     * Basic means CSeq, Session header.

     * @param httpRequest Request to which we are responding
     * @param status Status code for the response
     *
     * @return The non-recycled, basic response with the RTSP version 1.0
     */
    public static FullHttpResponse getBaseResponse(FullHttpRequest httpRequest, HttpResponseStatus status) {
	return getBaseResponse(httpRequest, status, null);
    }

    /**
     * Specify "Content-Length: 0" as a header in the response.
     *
     * @param httpResponse response to update
     *
     * @return the response with the header added
     */
    public static FullHttpResponse addNoContent(FullHttpResponse httpResponse) {
	// The header is added rather than set, so a Content-Length already supplied through trailing
	// headers would appear twice.
	httpResponse.headers().add(RtspHeaderNames.CONTENT_LENGTH, "0");

	return httpResponse;
    }

    /**
     * Return a simple response with a zero-length body.
     *
     * @param httpRequest request to which we are responding
     * @param status status code to return
     * @param trailingHeaders headers to append to the constructed response
     *
     * @return the constructed response
     */
    public static FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status, HttpHeaders trailingHeaders) {
	// The body built here is empty, so the zero Content-Length added next matches it.
	FullHttpResponse httpResponse = getBaseResponse(httpRequest, status, trailingHeaders);

        // Add the content length headers
	httpResponse = addNoContent(httpResponse);

        return httpResponse;
    }

    /**
     * Return a simple response with a zero-length body.
     *
     * @param httpRequest request to which we are responding
     * @param status status code to return
     *
     * @return the constructed response
     */
    public static FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status) {
	return getResponse(httpRequest, status, null);
    }

    /**
     * Generate an RTSP response from a request, adjusting the status code and content.
     *
     * @param httpRequest Request to respond to
     * @param status Status code
     * @param trailingHeaders headers to append to the constructed response
     * @param contentType Content type string, such as "text/plain" or "application/sdp"
     * @param content ByteBuf containing the content
     *
     * @return The fully-formed response including content-type and content-length
     */
    public static FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status, HttpHeaders trailingHeaders, String contentType, ByteBuf content) {
    	// Fetch request headers
    	HttpHeaders httpHeaders = httpRequest.headers();
    	String sid = httpHeaders.get(RtspHeaderNames.SESSION);
    	// The response wraps the buffer as its content. Releasing the response releases the
    	// buffer, so the caller must not release it separately.
    	FullHttpResponse httpResponse = new DefaultFullHttpResponse(RtspVersions.RTSP_1_0, status, content);

    	// Make sure we repeat the CSeq back to the caller as per the RFC
    	httpResponse.headers().add(RtspHeaderNames.CSEQ, httpHeaders.get(RtspHeaderNames.CSEQ));

    	// If a session was supplied, repeat the session ID as per the RFC
    	if (sid != null) {
    	    httpResponse.headers().add(RtspHeaderNames.SESSION, sid);
    	}

    	// Add any trailing headers we have passed to us (e.g. Transport for an SETUP)
    	if (trailingHeaders != null && !trailingHeaders.isEmpty()) httpResponse.headers().add(trailingHeaders);

    	// Configure content and length headers
    	httpResponse.headers().add(RtspHeaderNames.CONTENT_TYPE, contentType);
    	// The length is the readable byte count at the moment the response is built. Reading from
    	// the buffer afterwards would make the header disagree with the body.
    	httpResponse.headers().add(RtspHeaderNames.CONTENT_LENGTH, content.readableBytes());

    	// All done, the headers are sorted and any specific headers can be added by the handler
    	return httpResponse;
    }

    /**
     * Generate an RTSP response from a request, adjusting the status code and content.
     *
     * @param httpRequest Request to respond to
     * @param status Status code, such as HttpResponseStatus.OK for 200
     * @param contentType Content type string, such as "text/plain" or "application/sdp"
     * @param content ByteBuf containing the content
     *
     * @return The fully-formed response including content-type and content-length
     */
    public static FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status, String contentType, ByteBuf content) {
	return getResponse(httpRequest, status, null, contentType, content);
    }

    /**
     * Construct and return an interleaved frame for transmission over RTSP.
     *
     * @param chId The channel ID
     * @param content The raw byte data
     *
     * @return The wrapped content
     */
    public static ByteBuf getInterleaved(int chId, byte[] content) {
	// An empty array is accepted and yields a 4-byte frame with length 0.
	if (content == null) throw new IllegalArgumentException("Specify content");
	// The interleave header stores the channel in one byte, which limits IDs to 0..255.
	if (chId < 0 || chId > 255) throw new IllegalArgumentException("Invalid channel ID. Must be between 0 and 255 inclusive");

	// Construct and return the buffer
	ByteBuf bb = Unpooled.buffer(4 + content.length);
	// Frame layout: the '$' marker, a 1-byte channel, a 2-byte big-endian payload length, then the
	// payload. For example, channel 1 with 1000 bytes gives header bytes 24 01 03 E8 and a frame
	// of 1004 bytes in total.
	bb.writeByte('$');
	bb.writeByte((byte) (chId & 0xFF));
	bb.writeShort(content.length & 0xFFFF);
	bb.writeBytes(content);

	return bb;
    }

    /**
     * Construct and return an interleaved frame for transmission over RTSP.
     *
     * @param chId The channel ID
     * @param content The raw byte data
     *
     * @return The wrapped content
     */
    public static ByteBuf getInterleaved(byte chId, ByteBuf content) {
	// Copy only the readable bytes, leaving the reader index untouched
	byte[] ba = ByteBufUtil.getBytes(content);
	// The source buffer's reader index is unchanged and the frame holds a copy. The caller still
	// owns the source buffer and must release it.
	return getInterleaved(chId, ba);
    }

}
