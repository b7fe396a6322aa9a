package com.talnetix.dom.telephony.voip.passive;

import static org.junit.Assert.assertEquals;

import com.talnetix.base.audio.MediaFormat;
import com.talnetix.base.settings.SnifferCallManagerType;
import com.talnetix.base.settings.SnifferClientConnectionType;
import com.talnetix.base.settings.SnifferProviderSettings;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.voip.ChannelAllocator;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * T4: a sniffer agent (plain TCP socket) pushes framed SIP and RTP packets; the
 * sniffer provider tracks the SIP call on a channel, routes the RTP sent to the
 * SDP endpoints to the call's streams, drops unrouted RTP, and ends the call on BYE.
 */
public class SnifferProviderTest {

	private LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private SnifferProvider provider;
	private SnifferProviderSettings saved;

	private class RecordingListener implements CallEventListener {
		public void handleNewCall(long time, int ch) { events.add("call " + ch); }
		public void handleCallType(long time, int ch, short type) { events.add("type " + ch); }
		public void handleCLI(long time, int ch, String rawFrom, String rawTo, String mapFrom, String mapTo, int type) {
			events.add("cli " + ch + " " + rawFrom + ">" + rawTo);
		}
		public void handleNewStream(long time, int ch, int stream, MediaFormat format) { events.add("stream " + ch + " " + stream + " " + format.codec); }
		public void handleNewMediaFormat(int ch, int stream, MediaFormat format) { events.add("format " + ch + " " + stream); }
		public void handleMedia(long time, int ch, int stream, byte[] media, int content) { events.add("media " + ch + " " + stream + " " + media.length); }
		public void handleDTMF(long time, int ch, String digits) { events.add("dtmf " + ch); }
		public void handleTerminateStream(long time, int ch, int stream) { events.add("end stream " + ch + " " + stream); }
		public void handleCallComplete(long time, int ch) { events.add("complete " + ch); }
	}

	@After
	public void tearDown() {
		if (provider != null) {
			provider.shutdown();
		}
		if (saved != null) {
			EmbeddedDB.getInstance().getSnifferProviderSettings().setClientConnectionType(saved.getClientConnectionType());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setCallManagerType(saved.getCallManagerType());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setServiceAddress(saved.getServiceAddress());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setServicePort(saved.getServicePort());
		}
	}

	/** A sniffer packet: size, type, destination, source (10.1.1.x:port, data only), payload */
	private static byte[] packet(int type, int dstHost, int dstPort, int srcHost, int srcPort, byte[] payload) {
		ByteBuffer bb = ByteBuffer.allocate(15 + payload.length);
		bb.putShort((short) (15 + payload.length)).put((byte) type);
		bb.put(new byte[] { 10, 1, 1, (byte) dstHost }).putShort((short) dstPort);
		bb.put(new byte[] { 10, 1, 1, (byte) srcHost }).putShort((short) srcPort);
		bb.put(payload);
		return bb.array();
	}

	private static byte[] sip(String startLine, String cseq, int sdpHost, int sdpPort) {
		String sdp = sdpPort < 0 ? "" : "v=0\r\no=- 1 1 IN IP4 10.1.1.1\r\ns=-\r\nc=IN IP4 10.1.1." + sdpHost + "\r\nt=0 0\r\nm=audio " + sdpPort + " RTP/AVP 8\r\n";
		String msg = startLine + "\r\n"
				+ "Via: SIP/2.0/UDP 10.1.1.1:5060;branch=z9hG4bK1\r\n"
				+ "From: <sip:1001@10.1.1.1>;tag=a\r\n"
				+ "To: <sip:2002@10.1.1.2>" + (startLine.startsWith("SIP") || cseq.endsWith("BYE") ? ";tag=b" : "") + "\r\n"
				+ "Call-ID: call-1@10.1.1.1\r\n"
				+ "CSeq: " + cseq + "\r\n"
				+ "Max-Forwards: 70\r\n"
				+ (sdpPort < 0 ? "" : "Content-Type: application/sdp\r\n")
				+ "Content-Length: " + sdp.length() + "\r\n\r\n" + sdp;
		return msg.getBytes(StandardCharsets.US_ASCII);
	}

	private static byte[] rtp() {
		byte[] b = new byte[12 + 160];
		b[0] = (byte) 0x80;
		b[1] = 8;
		return b;
	}

	private List<String> take(int n) throws InterruptedException {
		List<String> got = new ArrayList<String>();
		while (got.size() < n) {
			String e = events.poll(5, TimeUnit.SECONDS);
			if (e == null) {
				break;
			}
			got.add(e);
		}
		return got;
	}

	@Test
	public void tracksSipCallAndRoutesRtp() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		SnifferProviderSettings sps = EmbeddedDB.getInstance().getSnifferProviderSettings();
		saved = new SnifferProviderSettings();
		saved.setClientConnectionType(sps.getClientConnectionType());
		saved.setCallManagerType(sps.getCallManagerType());
		saved.setServiceAddress(sps.getServiceAddress());
		saved.setServicePort(sps.getServicePort());
		sps.setClientConnectionType(SnifferClientConnectionType.TCP.getType());
		sps.setCallManagerType(SnifferCallManagerType.SIP.getType());
		sps.setServiceAddress("127.0.0.1");
		sps.setServicePort(port);

		CallEventListenerRegistrar registrar = new CallEventListenerRegistrar();
		registrar.addListener(new RecordingListener(), CallEventListenerRegistrar.ALL_CHANNELS);
		provider = new SnifferProvider(new ChannelAllocator(1, 4), registrar);
		provider.start();

		try (Socket agent = new Socket("127.0.0.1", port)) {
			OutputStream out = agent.getOutputStream();
			out.write(packet(1, 2, 5060, 1, 5060, sip("INVITE sip:2002@10.1.1.2 SIP/2.0", "1 INVITE", 1, 40000)));
			assertEquals(Arrays.asList("call 1", "cli 1 1001>2002"), take(2));
			out.write(packet(1, 1, 5060, 2, 5060, sip("SIP/2.0 200 OK", "1 INVITE", 2, 40002)));
			Thread.sleep(200);
			// RTP to no SDP endpoint is dropped, RTP to each endpoint is a stream of channel 1
			out.write(packet(2, 1, 40004, 2, 40002, rtp()));
			out.write(packet(2, 1, 40000, 2, 40002, rtp()));
			out.write(packet(2, 2, 40002, 1, 40000, rtp()));
			assertEquals(Arrays.asList("stream 1 0 PCMA", "media 1 0 160", "stream 1 1 PCMA", "media 1 1 160"), take(4));
			out.write(packet(1, 2, 5060, 1, 5060, sip("BYE sip:2002@10.1.1.2 SIP/2.0", "2 BYE", 1, -1)));
			assertEquals(Arrays.asList("end stream 1 0", "end stream 1 1", "complete 1"), take(3));
			out.flush();
		}
	}
}
