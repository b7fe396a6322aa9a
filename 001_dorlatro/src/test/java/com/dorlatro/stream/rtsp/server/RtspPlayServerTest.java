package com.dorlatro.stream.rtsp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspDataTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspInterleavedEvent;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;
import com.dorlatro.stream.rtsp.nio.RtspServerTransaction;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * S1, S2: the project's RtspClient against its RtspPlayServer over the RtspStack on loopback:
 * DESCRIBE, SETUP with interleaved transport, PLAY, interleaved data both ways, a refused
 * request and TEARDOWN, with RTSP tracing on.
 */
public class RtspPlayServerTest {
	private static final String SDP = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=live\r\nt=0 0\r\nm=audio 0 RTP/AVP 8\r\n";
	private static final byte[] RTP = { (byte) 0x80, 8, 0, 1, 0, 0, 0, (byte) 160, 1, 2, 3, 4, 0x24, 0x55 };

	private final RtspStack stack = new RtspStack();
	private RtspServerTcpSocket serverSocket;
	private RtspTestClient client;

	/** The application's side of the play server: one media stream sent interleaved once PLAY is answered. */
	private static class PlaySessionManager implements RtspPlaySessionManager {
		private final RtspServerSessionHelper helper;
		private String transport;
		final BlockingQueue<String> teardowns = new LinkedBlockingQueue<String>();

		PlaySessionManager(RtspServerSessionHelper helper) {
			this.helper = helper;
		}

		@Override public RtspServerSessionHelper getSessionHelper() { return helper; }
		@Override public boolean isDescribeAllowed() { return true; }
		@Override public boolean isSetupAllowed() { return transport == null; }
		@Override public boolean isPlayAllowed() { return transport != null; }
		@Override public boolean isPauseAllowed() { return false; }
		@Override public boolean isTeardownAllowed() { return transport != null; }
		@Override public boolean isSetParameterAllowed() { return false; }
		@Override public boolean isGetParameterAllowed() { return false; }

		@Override public FullHttpResponse processDescribe(FullHttpRequest r) {
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK, helper.getTrailingHeaders(), "application/sdp",
					Unpooled.copiedBuffer(SDP, CharsetUtil.UTF_8));
		}
		@Override public FullHttpResponse processSetup(FullHttpRequest r) {
			transport = r.headers().get(RtspHeaderNames.TRANSPORT);
			if (transport == null || !transport.contains("interleaved=")) {
				return RtspUtility.getResponse(r, RtspResponseStatuses.UNSUPPORTED_TRANSPORT, helper.getTrailingHeaders());
			}
			HttpHeaders h = new DefaultHttpHeaders().add(helper.getTrailingHeaders()).add(RtspHeaderNames.TRANSPORT, transport);
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK, h);
		}
		@Override public FullHttpResponse processPlay(FullHttpRequest r) {
			// Answer first, then stream on the RTP channel of the transport, as the monitor session does
			helper.send(RtspUtility.getResponse(r, RtspResponseStatuses.OK, helper.getTrailingHeaders()));
			int channel = Integer.parseInt(transport.replaceAll(".*interleaved=(\\d+).*", "$1"));
			helper.send((byte) channel, RTP);
			return null;
		}
		@Override public FullHttpResponse processTeardown(FullHttpRequest r) {
			teardowns.add(r.headers().get(RtspHeaderNames.SESSION));
			transport = null;
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK, helper.getTrailingHeaders());
		}
		@Override public FullHttpResponse processPause(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processGetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpRequest processResponse(FullHttpResponse r) { return null; }
		@Override public void processConnect(InetSocketAddress a, RtspServerTransaction t) { }
		@Override public void processDisconnect(InetSocketAddress a) { }
		@Override public void processException(Throwable cause) { }
	}

	@After
	public void tearDown() {
		if (client != null) client.socket.close();
		if (serverSocket != null) serverSocket.close();
		stack.stop();
	}

	@Test
	public void playSessionWithInterleavedData() throws Exception {
		stack.getRtspTracer().setTraceRtsp(true);
		stack.start();
		final BlockingQueue<PlaySessionManager> managers = new LinkedBlockingQueue<PlaySessionManager>();
		final BlockingQueue<RtspInterleavedEvent> fromClient = new LinkedBlockingQueue<RtspInterleavedEvent>();
		final RtspPlayServer playServer = new RtspPlayServer(stack, h -> {
			PlaySessionManager m = new PlaySessionManager(h);
			managers.add(m);
			return m;
		}) {
			@Override public void processInterleaved(RtspInterleavedEvent event) {
				fromClient.add(event);
				super.processInterleaved(event);
			}
		};
		serverSocket = stack.createServerSocket(() -> playServer, new InetSocketAddress("127.0.0.1", 0));
		client = new RtspTestClient(stack, serverSocket.getLocalAddress());
		String uri = "rtsp://127.0.0.1:" + serverSocket.getLocalAddress().getPort() + "/channel/1";

		FullHttpResponse rsp = client.request(RtspMethods.DESCRIBE, uri, null, null, null, null);
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		assertEquals("application/sdp", rsp.headers().get(RtspHeaderNames.CONTENT_TYPE));
		assertEquals(SDP, rsp.content().toString(CharsetUtil.UTF_8));
		assertEquals("Total Recall VR", rsp.headers().get(RtspHeaderNames.SERVER));

		String transport = "RTP/AVP/TCP;unicast;interleaved=130-131";
		rsp = client.request(RtspMethods.SETUP, uri, null, RtspHeaderNames.TRANSPORT.toString(), transport, null);
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		assertEquals(transport, rsp.headers().get(RtspHeaderNames.TRANSPORT));
		String session = rsp.headers().get(RtspHeaderNames.SESSION);
		assertNotNull(session);

		// The play server refuses RECORD and lists what it allows
		rsp = client.request(RtspMethods.RECORD, uri, session, null, null, null);
		assertEquals(RtspResponseStatuses.METHOD_NOT_ALLOWED, rsp.status());
		assertEquals("OPTIONS, DESCRIBE, PLAY, TEARDOWN", rsp.headers().get(RtspHeaderNames.ALLOW));

		rsp = client.request(RtspMethods.PLAY, uri, session, null, null, null);
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		assertEquals(session, rsp.headers().get(RtspHeaderNames.SESSION));
		Object[] data = client.interleaved.poll(5, TimeUnit.SECONDS);
		assertNotNull("no interleaved data from the server", data);
		assertEquals(130, data[0]);
		assertArrayEquals(RTP, (byte[]) data[1]);

		// Client to server on the RTCP channel, and the connection still carries RTSP afterwards
		byte[] rtcp = { (byte) 0x81, (byte) 201, 0, 1, 0x23, 0x24, 0, 0 };
		client.sendInterleaved(131, rtcp);
		RtspInterleavedEvent event = fromClient.poll(5, TimeUnit.SECONDS);
		assertNotNull("no interleaved data from the client", event);
		assertEquals(131, event.getChannel());
		assertArrayEquals(rtcp, event.getPacketBytes());
		assertEquals(client.socket.getLocalAddress(), event.getRemoteAddress());

		rsp = client.request(RtspMethods.TEARDOWN, uri, session, null, null, null);
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		assertEquals(session, managers.poll(1, TimeUnit.SECONDS).teardowns.poll(1, TimeUnit.SECONDS));
		assertTrue(client.responses.isEmpty());
	}

	/** A data socket in server mode sends to the connection it accepted */
	@Test(timeout = 10000)
	public void serverDataSocketSendsToAcceptedConnection() throws Exception {
		stack.start();
		RtspDataTcpSocket listener = stack.createDataTcpSocket(new InetSocketAddress("127.0.0.1", 0), true);
		RtspDataTcpSocket peer = stack.createDataTcpSocket(null, listener.getLocalAddress(), true);
		try {
			peer.send(Unpooled.wrappedBuffer(new byte[] { 1, 2 }));
			assertArrayEquals(new byte[] { 1, 2 }, ByteBufUtil.getBytes(listener.recv()));
			listener.send(Unpooled.wrappedBuffer(new byte[] { 3, 4, 5 }));
			assertArrayEquals(new byte[] { 3, 4, 5 }, ByteBufUtil.getBytes(peer.recv()));
		} finally {
			peer.close();
			listener.close();
		}
	}
}
