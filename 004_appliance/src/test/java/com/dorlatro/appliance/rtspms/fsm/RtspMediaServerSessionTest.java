package com.dorlatro.appliance.rtspms.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.rtspms.rtsp.RtspRecordingServerContext;
import com.dorlatro.appliance.rtspms.rtsp.RtspRecordingServerFactory;
import com.dorlatro.appliance.rtspms.sdp.RtspSessionSdpHelper;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionPool;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmActivityExecutor;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.ED137RtspHeaderNames;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;
import com.dorlatro.stream.rtsp.RtspInterleavedChannelAllocator;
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
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.CharsetUtil;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A2: RTSP recording sessions (RFC 2326, ED-137 Part 4B and 4C) become session and media IPC
 * messages. The tests start behind the licence check: they build what ActivateRtspmsAction builds
 * once the licence is valid (SDP helper, session pool, RTSP stack and recording server on the test
 * host) and run the ACTIVE state's RTP event action, as its timer would.
 */
public class RtspMediaServerSessionTest {

	private static final String TOPIC = "rtspmsTestSessionTopic";

	/** ED-137 call record data sent with RECORD: a radio call, PTT on. */
	private static final String CRD = "<call-record-data connref=\"c-1\"><properties>"
			+ "<property name=\"CallingNr\" value=\"sip:cwp1@192.0.2.1\"/></properties><operations>"
			+ "<operation name=\"FrequencyID\" value=\"F121.500\"/>"
			+ "<operation name=\"PTT\" value=\"1\" time=\"2024-03-01_10:00:01.500+0000\"/></operations></call-record-data>";

	private RtspMediaServerFsmContext fsmContext;
	private IpcMessageReceiver receiver;
	private RtspStack clientStack;
	private TestClient client;
	private String baseUri;

	@Before
	public void setUp() throws Exception {
		String host = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+"));
		receiver = new IpcMessageReceiverFactory().getReceiver(URI.create("embedded:///"), TOPIC, "test", "test");
		receiver.open();

		fsmContext = new RtspMediaServerFsmContext(new RtspMediaServerFsm(null));
		fsmContext.noticeLog = new AuditLog();
		fsmContext.fsmTimer = new FsmTimer();
		fsmContext.fsmActivityExecutor = new FsmActivityExecutor();
		fsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
		fsmContext.sessionTopicSender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), TOPIC, "rtspmsTest");
		fsmContext.sessionTopicSender.open();
		MediaIpcStreamContext msContext = new MediaIpcStreamContext();
		msContext.sessionTopicSender = fsmContext.sessionTopicSender;
		msContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		InetAddress rtpAddress = InetAddress.getByName(host);
		fsmContext.sdpHelper = new RtspSessionSdpHelper(new RtpSocketAddressAllocator(rtpAddress, 26800, 4),
				new RtpSocketAddressAllocator(rtpAddress, 26800, 4), msContext);
		fsmContext.rtspSessionPool = new RtspRecordingSessionPool(2);
		fsmContext.rtspStack = new RtspStack();
		fsmContext.rtspStack.start();
		RtspRecordingServerContext rrsContext = new RtspRecordingServerContext();
		rrsContext.rtspStack = fsmContext.rtspStack;
		rrsContext.rtspSessionPool = fsmContext.rtspSessionPool;
		rrsContext.rtspInterleavedChannelAllocator = new RtspInterleavedChannelAllocator();
		rrsContext.sdpHelper = fsmContext.sdpHelper;
		rrsContext.sessionTopicSender = fsmContext.sessionTopicSender;
		rrsContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		rrsContext.fsmTimer = fsmContext.fsmTimer;
		rrsContext.fsmActivityExecutor = fsmContext.fsmActivityExecutor;
		fsmContext.rtspTcpSocket = fsmContext.rtspStack.createServerSocket(
				new RtspRecordingServerFactory(rrsContext), new InetSocketAddress(host, 0));

		clientStack = new RtspStack();
		clientStack.start();
		client = new TestClient(clientStack, fsmContext.rtspTcpSocket.getLocalAddress());
		baseUri = "rtsp://" + host + ":" + fsmContext.rtspTcpSocket.getLocalAddress().getPort() + "/recorder/1";
	}

	@After
	public void tearDown() {
		if (client != null) client.socket.close();
		if (clientStack != null) clientStack.stop();
		if (fsmContext != null) new DeactivateRtspmsAction(fsmContext).execute();
		if (receiver != null) receiver.close();
	}

	/** Test peer: an RTSP recording client on the stack's client side (RtspClient and its session helper). */
	private static class TestClient implements RtspClientSessionManager {
		final BlockingQueue<FullHttpResponse> responses = new LinkedBlockingQueue<FullHttpResponse>();
		final BlockingQueue<RtspClientSessionHelper> helpers = new LinkedBlockingQueue<RtspClientSessionHelper>();
		final RtspClientTcpSocket socket;
		RtspClientSessionHelper helper;

		TestClient(RtspStack stack, InetSocketAddress server) throws Exception {
			socket = stack.createClientSocket(new RtspClient(stack, h -> { helpers.add(h); return this; }), server);
			helper = helpers.poll(5, TimeUnit.SECONDS);
			assertNotNull("client session manager not created on connect", helper);
		}

		FullHttpResponse request(HttpMethod method, String uri, String session, String wg67, String... headers) throws Exception {
			String body = method.equals(RtspMethods.ANNOUNCE)
					? "v=0\r\no=- 1 1 IN IP4 0.0.0.0\r\ns=rec\r\nt=0 0\r\nm=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n" : null;
			String contentType = body == null ? null : "application/sdp";
			if (method.equals(RtspMethods.RECORD) && wg67 != null) {
				body = CRD;
				contentType = "application/x-crd+xml";
			}
			FullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, method, uri,
					body == null ? Unpooled.buffer(0) : Unpooled.copiedBuffer(body, CharsetUtil.US_ASCII));
			req.headers().add(RtspHeaderNames.CSEQ, helper.getNextSeqNo());
			if (session != null) req.headers().add(RtspHeaderNames.SESSION, session);
			if (wg67 != null) req.headers().add(ED137RtspHeaderNames.WG67_VERSION, wg67);
			for (int i = 0; i < headers.length; i += 2) req.headers().add(headers[i], headers[i + 1]);
			if (contentType != null) req.headers().add(RtspHeaderNames.CONTENT_TYPE, contentType);
			req.headers().add(RtspHeaderNames.CONTENT_LENGTH, req.content().readableBytes());
			helper.send(req);
			FullHttpResponse rsp = responses.poll(5, TimeUnit.SECONDS);
			assertNotNull("no response to " + method, rsp);
			return rsp;
		}

		@Override public FullHttpRequest processResponse(FullHttpResponse r) {
			responses.add(r.replace(Unpooled.copiedBuffer(r.content())));
			return null;
		}
		@Override public void processInterleaved(InetSocketAddress a, int channel, byte[] bytes) { }
		@Override public boolean isAnnounceAllowed() { return false; }
		@Override public boolean isRedirectAllowed() { return false; }
		@Override public boolean isSetParameterAllowed() { return false; }
		@Override public boolean isGetParameterAllowed() { return false; }
		@Override public FullHttpResponse processAnnounce(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processGetParameter(FullHttpRequest r) { return null; }
		@Override public void processConnect(InetSocketAddress a) { }
		@Override public void processIdle(InetSocketAddress a) { }
		@Override public void processDisconnect(InetSocketAddress a) { }
		@Override public void processException(Throwable cause) { }
		@Override public long getSessionCount() { return 0; }
		@Override public void shutdownAllSessions() { }
		@Override public void terminateAllSessions() { }
	}

	/**
	 * ANNOUNCE, SETUP interleaved, RECORD (with call record data for ED-137 clients), 25 packets of
	 * interleaved G.711 RTP, TEARDOWN from the client; runs the RTP event action until the session is
	 * done and checks what reached the session topic: announced, started, its audio, ended, all under
	 * the RTSP session's ID plus the given suffix. Returns the announced session metadata.
	 */
	private SessionMetaData recordSession(String wg67, String sessionIdSuffix) throws Exception {
		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.ANNOUNCE, baseUri, null, wg67).status());
		FullHttpResponse rsp = client.request(RtspMethods.SETUP, baseUri, null, wg67,
				RtspHeaderNames.TRANSPORT.toString(), "RTP/AVP/TCP;unicast;interleaved=4;mode=RECORD");
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		String session = rsp.headers().get(RtspHeaderNames.SESSION);
		assertNotNull(session);
		assertTrue(rsp.headers().get(RtspHeaderNames.TRANSPORT), rsp.headers().get(RtspHeaderNames.TRANSPORT).endsWith("interleaved=4"));
		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.RECORD, baseUri, session, wg67).status());
		for (int i = 0; i < 25; i++) {
			RtpPacket p = new RtpPacket();
			p.setPayloadType(0);
			p.setSequenceNumber(100 + i);
			p.setTimeStamp(160L * i);
			p.setSsrcIdentifier(0x4321);
			p.setPayload(new byte[160]);
			client.socket.getTransaction().sendAndWait(4, p.asBytes());
			Thread.sleep(20);
		}
		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.TEARDOWN, baseUri, session, wg67).status());

		OnRtpEventAction onRtpEvent = new OnRtpEventAction(fsmContext);
		List<SessionIpcMessage> sessionMsgs = new ArrayList<SessionIpcMessage>();
		int segments = 0;
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && (fsmContext.rtspSessionPool.getActiveSessionCount() > 0
				|| sessionMsgs.isEmpty() || sessionMsgs.get(sessionMsgs.size() - 1).messageType != SessionIpcMessageType.END)) {
			onRtpEvent.execute((Object) null);
			for (IpcMessage m : receiver.poll(100)) {
				if (m instanceof SessionIpcMessage) {
					sessionMsgs.add((SessionIpcMessage) m);
				} else {
					assertEquals(session + sessionIdSuffix, ((MediaIpcMessage) m).sessionId);
					segments += ((MediaIpcMessage) m).messageType == MediaIpcMessageType.AUDIO_SEGMENT ? 1 : 0;
				}
			}
		}
		assertEquals("session still in the pool", 0, fsmContext.rtspSessionPool.getActiveSessionCount());
		List<SessionIpcMessageType> types = new ArrayList<SessionIpcMessageType>();
		for (SessionIpcMessage m : sessionMsgs) {
			types.add(m.messageType);
			assertEquals(session + sessionIdSuffix, m.sessionId);
		}
		assertEquals(Arrays.asList(SessionIpcMessageType.ANNOUNCEMENT, SessionIpcMessageType.START, SessionIpcMessageType.END), types);
		assertEquals(25, segments);
		return SessionMetaDataXmlUtility.fromXml(new String(sessionMsgs.get(0).messagePayload, "UTF-8"));
	}

	// A2: an RFC 2326 recording client's session: announced with the client as participant, started, its audio, ended
	@Test
	public void rfc2326RecordingSession() throws Exception {
		SessionMetaData smd = recordSession(null, "");
		InetSocketAddress local = client.socket.getLocalAddress();
		assertEquals(local.getHostString() + ":" + local.getPort(), smd.getParticipants().get(0).getAddress());
	}

	// A2: an ED-137 Part 4B (WG-67 recorder.01) client's session: the call of its call record data
	@Test
	public void ed137Part4BRecordingSession() throws Exception {
		SessionMetaData smd = recordSession("recorder.01", "-1");
		assertEquals("sip:cwp1@192.0.2.1", smd.getParticipants().get(0).getAddress());
	}

	// A2: an ED-137 Part 4C (WG-67 recorder.02) client's session: the call of its call record data
	@Test
	public void ed137Part4CRecordingSession() throws Exception {
		SessionMetaData smd = recordSession("recorder.02", "-1");
		assertEquals("sip:cwp1@192.0.2.1", smd.getParticipants().get(0).getAddress());
	}

	// A2: a client offering both WG-67 versions gets a Part 4C session, and recorder.02 also where no session answers
	@Test
	public void ed137BothVersionsOfferedAnswersRecorder02() throws Exception {
		String both = "recorder.01, recorder.02";
		FullHttpResponse rsp = client.request(RtspMethods.ANNOUNCE, baseUri, null, both);
		assertEquals(RtspResponseStatuses.OK, rsp.status());
		assertEquals("recorder.02", rsp.headers().get(ED137RtspHeaderNames.WG67_VERSION));
		rsp = client.request(RtspMethods.TEARDOWN, baseUri.replace("/recorder/1", "/recorder/2"), "no-such-session", both);
		assertEquals(RtspResponseStatuses.SESSION_NOT_FOUND, rsp.status());
		assertEquals("recorder.02", rsp.headers().get(ED137RtspHeaderNames.WG67_VERSION));
	}

	// A2: ED-137 Part 4B and 4C clients whose RECORD carries no call record data while only a radio's record, with no call yet, is cached
	@Test
	public void ed137RecordWithoutCallRecordData() throws Exception {
		// the radio's frequency: a property in Part 4B, an operation in Part 4C
		String[][] clients = { { "recorder.01", "<properties><property name=\"FrequencyID\" value=\"F121.500\"/></properties>" },
				{ "recorder.02", "<operations><operation name=\"FrequencyID\" value=\"F121.500\"/></operations>" } };
		for (String[] c : clients) {
			String wg67 = c[0];
			assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.ANNOUNCE, baseUri, null, wg67).status());
			String session = client.request(RtspMethods.SETUP, baseUri, null, wg67,
					RtspHeaderNames.TRANSPORT.toString(), "RTP/AVP/TCP;unicast;interleaved=4;mode=RECORD").headers().get(RtspHeaderNames.SESSION);
			FullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, RtspMethods.SET_PARAMETER, baseUri, Unpooled.copiedBuffer(
					"<call-record-data connref=\"r-1\">" + c[1] + "</call-record-data>", CharsetUtil.US_ASCII));
			req.headers().add(RtspHeaderNames.CSEQ, client.helper.getNextSeqNo()).add(RtspHeaderNames.SESSION, session)
					.add(RtspHeaderNames.CONTENT_TYPE, "application/x-crd+xml").add(RtspHeaderNames.CONTENT_LENGTH, req.content().readableBytes());
			client.helper.send(req);
			assertEquals(RtspResponseStatuses.OK, client.responses.poll(5, TimeUnit.SECONDS).status());
			assertEquals(wg67, RtspResponseStatuses.OK, client.request(RtspMethods.RECORD, baseUri, session, null).status());
			assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.TEARDOWN, baseUri, session, wg67).status());
		}
	}
}
