package com.talnetix.dom.monitor.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.RemoteManagerSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.recorder.Recorder;
import com.talnetix.dom.telephony.genv.GenVProviderConstants;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.AudioStreamStartPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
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

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * T3: a monitoring client built from the RTSP client sets up and plays channel 1 of
 * the RTSP monitor server and receives the channel's call live as SPP packets
 * interleaved on its RTSP connection: stream added with its codec, media, stream removed.
 */
public class RtspMonitorServerTest {

	private RtspStack clientStack;
	private RtspClientTcpSocket clientSocket;
	private IpcMessageSender sender;
	private ChannelConfiguration savedChannels;
	private RemoteManagerSettings savedRemote;

	/** The monitoring client: one request at a time, interleaved data queued */
	private static class MonitorTestClient implements RtspClientSessionManager {
		final BlockingQueue<FullHttpResponse> responses = new LinkedBlockingQueue<FullHttpResponse>();
		final BlockingQueue<byte[]> interleaved = new LinkedBlockingQueue<byte[]>();
		final BlockingQueue<RtspClientSessionHelper> helpers = new LinkedBlockingQueue<RtspClientSessionHelper>();
		RtspClientSessionHelper helper;
		String sid;

		FullHttpResponse request(HttpMethod method, String uri, String transport) throws InterruptedException {
			FullHttpRequest req = new DefaultFullHttpRequest(RtspVersions.RTSP_1_0, method, uri, Unpooled.buffer(0));
			req.headers().add(RtspHeaderNames.CSEQ, helper.getNextSeqNo());
			req.headers().add(RtspHeaderNames.SESSION, sid);
			if (transport != null) {
				req.headers().add(RtspHeaderNames.TRANSPORT, transport);
			}
			helper.send(req);
			FullHttpResponse rsp = responses.poll(5, TimeUnit.SECONDS);
			assertNotNull("no response to " + method, rsp);
			return rsp;
		}

		@Override public FullHttpRequest processResponse(FullHttpResponse r) { responses.add(r.replace(Unpooled.copiedBuffer(r.content()))); return null; }
		@Override public void processInterleaved(InetSocketAddress remote, int channel, byte[] bytes) { interleaved.add(bytes); }
		@Override public boolean isAnnounceAllowed() { return false; }
		@Override public boolean isRedirectAllowed() { return false; }
		@Override public boolean isSetParameterAllowed() { return false; }
		@Override public boolean isGetParameterAllowed() { return false; }
		@Override public FullHttpResponse processAnnounce(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processSetParameter(FullHttpRequest r) { return null; }
		@Override public FullHttpResponse processGetParameter(FullHttpRequest r) { return null; }
		@Override public void processConnect(InetSocketAddress remote) { }
		@Override public void processIdle(InetSocketAddress remote) { }
		@Override public void processDisconnect(InetSocketAddress remote) { }
		@Override public void processException(Throwable cause) { }
		@Override public long getSessionCount() { return 0; }
		@Override public void shutdownAllSessions() { }
		@Override public void terminateAllSessions() { }
	}

	@After
	public void tearDown() {
		if (clientSocket != null) {
			clientSocket.close();
		}
		if (clientStack != null) {
			clientStack.stop();
		}
		if (sender != null) {
			sender.close();
		}
		RtspMonitorServer.getInstance().shutdown();
		Recorder.getInstance().stop();
		EmbeddedDB db = EmbeddedDB.getInstance();
		if (savedChannels != null) {
			db.getChannelConfiguration().setChannelCount(savedChannels.getChannelCount());
			db.getRemoteManagerSettings().setIpAddress(savedRemote.getIpAddress());
			db.getRemoteManagerSettings().setPortBase(savedRemote.getPortBase());
		}
	}

	private void send(IpcMessage msg) {
		sender.send(msg);
	}

	private static SessionIpcMessage session(SessionIpcMessageType type, long seqNo) throws Exception {
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId("m1");
		SessionIpcMessage msg = new SessionIpcMessage();
		msg.messageType = type;
		msg.sessionId = "m1";
		msg.sequenceNumber = seqNo;
		msg.timeStamp = System.currentTimeMillis();
		msg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		return msg;
	}

	private static MediaIpcMessage media(MediaIpcMessageType type, long seqNo, byte[] payload) {
		MediaIpcMessage msg = new MediaIpcMessage();
		msg.messageType = type;
		msg.sessionId = "m1";
		msg.sequenceNumber = seqNo;
		msg.timeStamp = System.currentTimeMillis();
		msg.messagePayload = payload;
		return msg;
	}

	/** @return "type channel stream action/length [codec]" of an SPP packet */
	private static String spp(byte[] b) {
		assertNotNull("no SPP packet", b);
		ByteBuffer bb = ByteBuffer.wrap(b);
		String s = bb.get(1) + " " + bb.getInt(12) + " " + bb.getInt(16);
		if (bb.get(1) == 1) {
			return s + " " + bb.get(20) + " " + new String(b, 22, bb.get(21), StandardCharsets.UTF_8);
		}
		return s + " " + (b.length - 28);
	}

	@Test
	public void monitorsChannelLive() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		EmbeddedDB db = EmbeddedDB.getInstance();
		savedChannels = new ChannelConfiguration();
		savedChannels.setChannelCount(db.getChannelConfiguration().getChannelCount());
		savedRemote = new RemoteManagerSettings();
		savedRemote.setIpAddress(db.getRemoteManagerSettings().getIpAddress());
		savedRemote.setPortBase(db.getRemoteManagerSettings().getPortBase());
		db.getChannelConfiguration().setStartChannel(1);
		db.getChannelConfiguration().setChannelCount(2);
		db.getRemoteManagerSettings().setIpAddress("127.0.0.1");
		db.getRemoteManagerSettings().setPortBase(port - 1);

		// behind the licence check: the recorder is started with its licensed channels
		Recorder.getInstance().start((short) 2);
		RtspMonitorServer.getInstance().start();

		MonitorTestClient client = new MonitorTestClient();
		clientStack = new RtspStack();
		clientStack.start();
		clientSocket = clientStack.createClientSocket(new RtspClient(clientStack, h -> { client.helpers.add(h); return client; }),
				new InetSocketAddress("127.0.0.1", port));
		client.helper = client.helpers.poll(5, TimeUnit.SECONDS);
		assertNotNull(client.helper);
		client.sid = client.helper.getSessionId();

		String uri = "rtsp://127.0.0.1:" + port + "/monitor/1";
		assertEquals(RtspResponseStatuses.NOT_FOUND, client.request(RtspMethods.DESCRIBE, "rtsp://127.0.0.1:" + port + "/monitor/3", null).status());
		assertEquals(RtspResponseStatuses.UNSUPPORTED_TRANSPORT, client.request(RtspMethods.SETUP, uri, "RTP/AVP;unicast").status());
		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.SETUP, uri, "TRVR/SP/TCP;unicast;interleaved=0-1").status());
		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.PLAY, uri, null).status());

		// a GenV session recorded on channel 1
		sender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), GenVProviderConstants.IPC_SESSION_TOPIC, "test");
		sender.open();
		AudioStreamStartPayload audioStart = new AudioStreamStartPayload();
		audioStart.mediaFormat.codecType = AudioCodecType.G711U;
		audioStart.mediaFormat.sampleRate = 8000f;
		audioStart.mediaFormat.bitsPerSample = 8;
		audioStart.mediaFormat.noOfChannels = 1;
		AudioSegmentPayload segment = new AudioSegmentPayload();
		segment.samples = new byte[160];
		send(session(SessionIpcMessageType.ANNOUNCEMENT, 0));
		send(session(SessionIpcMessageType.START, 1));
		send(media(MediaIpcMessageType.AUDIO_STREAM_START, 0, audioStart.toByteArray()));
		send(media(MediaIpcMessageType.AUDIO_SEGMENT, 1, segment.toByteArray()));
		send(media(MediaIpcMessageType.AUDIO_SEGMENT, 2, segment.toByteArray()));
		send(session(SessionIpcMessageType.END, 2));

		assertEquals("1 1 0 1 PCMU", spp(client.interleaved.poll(5, TimeUnit.SECONDS)));
		assertEquals("2 1 0 160", spp(client.interleaved.poll(5, TimeUnit.SECONDS)));
		assertEquals("2 1 0 160", spp(client.interleaved.poll(5, TimeUnit.SECONDS)));
		assertEquals("1 1 0 3 ", spp(client.interleaved.poll(5, TimeUnit.SECONDS)));

		assertEquals(RtspResponseStatuses.OK, client.request(RtspMethods.TEARDOWN, uri, null).status());
	}
}
