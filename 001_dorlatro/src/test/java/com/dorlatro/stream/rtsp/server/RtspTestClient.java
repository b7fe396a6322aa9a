package com.dorlatro.stream.rtsp.server;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.client.RtspClient;
import com.dorlatro.stream.rtsp.client.RtspClientSessionHelper;
import com.dorlatro.stream.rtsp.client.RtspClientSessionManager;
import com.dorlatro.stream.rtsp.nio.RtspClientTcpSocket;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.CharsetUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Test peer: an RTSP client built from the stack's client side (RtspClient and its session helper)
 * that sends requests one at a time and queues what the server sends back.
 */
class RtspTestClient implements RtspClientSessionManager {
	final BlockingQueue<FullHttpResponse> responses = new LinkedBlockingQueue<FullHttpResponse>();
	final BlockingQueue<Object[]> interleaved = new LinkedBlockingQueue<Object[]>();
	private final BlockingQueue<RtspClientSessionHelper> helpers = new LinkedBlockingQueue<RtspClientSessionHelper>();
	private RtspClientSessionHelper helper;
	final RtspClientTcpSocket socket;

	RtspTestClient(RtspStack stack, InetSocketAddress server) throws Exception {
		RtspClient client = new RtspClient(stack, h -> { helpers.add(h); return this; });
		socket = stack.createClientSocket(client, server);
		helper = helpers.poll(5, TimeUnit.SECONDS);
		assertNotNull("client session manager not created on connect", helper);
	}

	/** Send a request and wait for its response. */
	FullHttpResponse request(HttpMethod method, String uri, String session, String header, String value, String sdp) throws InterruptedException {
		FullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, method, uri,
				sdp == null ? Unpooled.buffer(0) : Unpooled.copiedBuffer(sdp, CharsetUtil.UTF_8));
		req.headers().add(RtspHeaderNames.CSEQ, helper.getNextSeqNo());
		req.headers().add(helper.getTrailingHeaders());
		if (session != null) req.headers().add(RtspHeaderNames.SESSION, session);
		if (header != null) req.headers().add(header, value);
		if (sdp != null) {
			req.headers().add(RtspHeaderNames.CONTENT_TYPE, "application/sdp");
			req.headers().add(RtspHeaderNames.CONTENT_LENGTH, req.content().readableBytes());
		}
		helper.send(req);
		FullHttpResponse rsp = responses.poll(5, TimeUnit.SECONDS);
		assertNotNull("no response to " + method, rsp);
		return rsp;
	}

	void sendInterleaved(int channel, byte[] data) throws IOException {
		socket.getTransaction().sendAndWait(channel, data);
	}

	@Override public FullHttpRequest processResponse(FullHttpResponse httpResponse) {
		// The dispatcher releases the response once this returns: keep a copy
		responses.add(httpResponse.replace(Unpooled.copiedBuffer(httpResponse.content())));
		return null;
	}
	@Override public void processInterleaved(InetSocketAddress remoteAddress, int channel, byte[] bytes) {
		interleaved.add(new Object[] { channel, bytes });
	}
	@Override public boolean isAnnounceAllowed() { return false; }
	@Override public boolean isRedirectAllowed() { return false; }
	@Override public boolean isSetParameterAllowed() { return false; }
	@Override public boolean isGetParameterAllowed() { return false; }
	@Override public FullHttpResponse processAnnounce(FullHttpRequest r) { return null; }
	@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
	@Override public FullHttpResponse processGetParameter(FullHttpRequest r) { return null; }
	@Override public void processConnect(InetSocketAddress remoteAddress) { }
	@Override public void processIdle(InetSocketAddress remoteAddress) { }
	@Override public void processDisconnect(InetSocketAddress remoteAddress) { }
	@Override public void processException(Throwable cause) { }
	@Override public long getSessionCount() { return 0; }
	@Override public void shutdownAllSessions() { }
	@Override public void terminateAllSessions() { }
}
