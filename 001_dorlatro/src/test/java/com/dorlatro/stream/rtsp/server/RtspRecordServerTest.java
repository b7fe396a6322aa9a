package com.dorlatro.stream.rtsp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspServerTcpSocket;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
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
 * S3: a recording client built from the stack's client side against RtspRecordServer on loopback:
 * ANNOUNCE, SETUP, RECORD, interleaved media in, TEARDOWN; the server passes the announced
 * description and the media to its session manager.
 */
public class RtspRecordServerTest {
	private static final String SDP = "v=0\r\no=- 7 7 IN IP4 127.0.0.1\r\ns=radio\r\nt=0 0\r\nm=audio 0 RTP/AVP 0\r\n";

	private final RtspStack stack = new RtspStack();
	private RtspServerTcpSocket serverSocket;
	private RtspTestClient client;

	/** The application's side of the record server: records what each request and the media bring. */
	private static class RecordSessionManager implements RtspRecordSessionManager {
		private final RtspServerSessionHelper helper;
		final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

		RecordSessionManager(RtspServerSessionHelper helper) {
			this.helper = helper;
		}

		private FullHttpResponse ok(FullHttpRequest r) {
			events.add(r.method().name());
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK, helper.getTrailingHeaders());
		}

		@Override public RtspServerSessionHelper getSessionHelper() { return helper; }
		@Override public boolean isAnnounceAllowed() { return true; }
		@Override public boolean isSetupAllowed() { return true; }
		@Override public boolean isRecordAllowed() { return true; }
		@Override public boolean isPauseAllowed() { return false; }
		@Override public boolean isTeardownAllowed() { return true; }
		@Override public boolean isSetParameterAllowed() { return false; }
		@Override public boolean isGetParameterAllowed() { return false; }
		@Override public boolean isSessionMandatory(FullHttpRequest r) { return !r.method().equals(RtspMethods.ANNOUNCE); }

		@Override public FullHttpResponse processAnnounce(FullHttpRequest r) {
			events.add(r.content().toString(CharsetUtil.UTF_8));
			return ok(r);
		}
		@Override public FullHttpResponse processSetup(FullHttpRequest r) {
			String transport = r.headers().get(RtspHeaderNames.TRANSPORT);
			events.add(transport);
			return RtspUtility.getResponse(r, RtspResponseStatuses.OK,
					new DefaultHttpHeaders().add(helper.getTrailingHeaders()).add(RtspHeaderNames.TRANSPORT, transport));
		}
		@Override public FullHttpResponse processRecord(FullHttpRequest r) { return ok(r); }
		@Override public FullHttpResponse processTeardown(FullHttpRequest r) { return ok(r); }
		@Override public FullHttpResponse processPause(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processGetParameter(FullHttpRequest r) { return null; }
		@Override public void processInterleaved(InetSocketAddress remoteAddress, int channel, byte[] packetBytes) {
			events.add(new Object[] { channel, packetBytes });
		}
		@Override public void processConnect(InetSocketAddress remoteAddress) { }
		@Override public void processDisconnect(InetSocketAddress remoteAddress) { events.add("disconnect"); }
		@Override public void processException(Throwable t) { }
	}

	@After
	public void tearDown() {
		if (client != null) client.socket.close();
		if (serverSocket != null) serverSocket.close();
		stack.stop();
	}

	private static void assertStatus(HttpResponseStatus status, FullHttpResponse rsp) {
		assertEquals(status, rsp.status());
	}

	@Test
	public void recordSessionWithInterleavedMedia() throws Exception {
		stack.start();
		final BlockingQueue<RecordSessionManager> managers = new LinkedBlockingQueue<RecordSessionManager>();
		final RtspRecordServer recordServer = new RtspRecordServer(stack, h -> {
			RecordSessionManager m = new RecordSessionManager(h);
			managers.add(m);
			return m;
		});
		serverSocket = stack.createServerSocket(() -> recordServer, new InetSocketAddress("127.0.0.1", 0));
		client = new RtspTestClient(stack, serverSocket.getLocalAddress());
		RecordSessionManager m = managers.poll(5, TimeUnit.SECONDS);
		assertNotNull(m);
		String uri = "rtsp://127.0.0.1:" + serverSocket.getLocalAddress().getPort() + "/recorder/4";

		assertStatus(RtspResponseStatuses.OK, client.request(RtspMethods.ANNOUNCE, uri, null, null, null, SDP));
		assertEquals(SDP, m.events.poll(1, TimeUnit.SECONDS));
		assertEquals("ANNOUNCE", m.events.poll(1, TimeUnit.SECONDS));

		String transport = "RTP/AVP/TCP;unicast;interleaved=2-3;mode=record";
		FullHttpResponse rsp = client.request(RtspMethods.SETUP, uri, null, RtspHeaderNames.TRANSPORT.toString(), transport, null);
		assertStatus(RtspResponseStatuses.OK, rsp);
		assertEquals(transport, m.events.poll(1, TimeUnit.SECONDS));
		String session = rsp.headers().get(RtspHeaderNames.SESSION);
		assertNotNull(session);

		// RECORD without the session is refused before it reaches the session manager
		assertStatus(RtspResponseStatuses.BAD_REQUEST, client.request(RtspMethods.RECORD, uri, null, null, null, null));
		assertStatus(RtspResponseStatuses.OK, client.request(RtspMethods.RECORD, uri, session, null, null, null));
		assertEquals("RECORD", m.events.poll(1, TimeUnit.SECONDS));

		for (int seq = 0; seq < 3; seq++) {
			byte[] rtp = { (byte) 0x80, 0, 0, (byte) seq, 0, 0, 0, (byte) (seq * 160), 0, 0, 0, 9, 0x7f, 0x24, 0x23 };
			client.sendInterleaved(2, rtp);
			Object[] media = (Object[]) m.events.poll(5, TimeUnit.SECONDS);
			assertNotNull("no interleaved media at the server", media);
			assertEquals(2, media[0]);
			assertArrayEquals(rtp, (byte[]) media[1]);
		}

		assertStatus(RtspResponseStatuses.OK, client.request(RtspMethods.TEARDOWN, uri, session, null, null, null));
		assertEquals("TEARDOWN", m.events.poll(1, TimeUnit.SECONDS));
		client.socket.close();
		assertEquals("disconnect", m.events.poll(5, TimeUnit.SECONDS));
	}
}
