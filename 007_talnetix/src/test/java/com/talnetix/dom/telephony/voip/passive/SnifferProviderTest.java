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
import com.talnetix.dom.telephony.voip.MediaProcessorPool;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * T4: a sniffer agent (plain TCP socket, UDP datagrams, or a capture file the
 * embedded sniffer replays) pushes framed SIP and RTP packets, or the embedded sniffer
 * captures them live; the sniffer provider
 * tracks the SIP call on a channel, routes the RTP sent to the SDP endpoints to the
 * call's streams, drops unrouted RTP, and ends the call on BYE.
 */
public class SnifferProviderTest {

	private LinkedBlockingQueue<String> events = new LinkedBlockingQueue<String>();
	private SnifferProvider provider;
	private SnifferProviderSettings saved;
	private SnifferNetworkConnector connector;
	private SipCallManager callManager;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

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
		if (callManager != null) {
			callManager.shutdown();
			connector.shutdown();
		}
		if (saved != null) {
			EmbeddedDB.getInstance().getSnifferProviderSettings().setClientConnectionType(saved.getClientConnectionType());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setCallManagerType(saved.getCallManagerType());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setServiceAddress(saved.getServiceAddress());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setServicePort(saved.getServicePort());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setPcapFileName(saved.getPcapFileName());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setLanPort(saved.getLanPort());
			EmbeddedDB.getInstance().getSnifferProviderSettings().setRtpEndpoints(saved.getRtpEndpoints());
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

	private static byte[] sip(String startLine, String cseq, String sdpHost, int sdpPort) {
		String sdp = sdpPort < 0 ? "" : "v=0\r\no=- 1 1 IN IP4 10.1.1.1\r\ns=-\r\nc=IN IP4 " + sdpHost + "\r\nt=0 0\r\nm=audio " + sdpPort + " RTP/AVP 8\r\n";
		String msg = startLine + "\r\n"
				+ "Via: SIP/2.0/UDP 10.1.1.1:5060;branch=z9hG4bK1\r\n"
				+ "From: <sip:1001@10.1.1.1>;tag=a\r\n"
				+ "To: <sip:2002@10.1.1.2>" + (startLine.startsWith("INVITE") ? "" : ";tag=b") + "\r\n"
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

	/** The call the agent plays: INVITE, 200 OK, RTP to no SDP endpoint, RTP each way, BYE */
	private static List<byte[]> callPackets() {
		return Arrays.asList(
				packet(1, 2, 5060, 1, 5060, sip("INVITE sip:2002@10.1.1.2 SIP/2.0", "1 INVITE", "10.1.1.1", 40000)),
				packet(1, 1, 5060, 2, 5060, sip("SIP/2.0 200 OK", "1 INVITE", "10.1.1.2", 40002)),
				packet(2, 1, 40004, 2, 40002, rtp()),
				packet(2, 1, 40000, 2, 40002, rtp()),
				packet(2, 2, 40002, 1, 40000, rtp()),
				packet(1, 2, 5060, 1, 5060, sip("BYE sip:2002@10.1.1.2 SIP/2.0", "2 BYE", null, -1)));
	}

	/** The call is tracked on channel 1, the RTP to each SDP endpoint is one of its streams, the unrouted RTP is dropped, BYE ends it */
	private void assertCallTracked() throws InterruptedException {
		assertEquals(Arrays.asList("call 1", "cli 1 1001>2002", "stream 1 0 PCMA", "media 1 0 160", "stream 1 1 PCMA", "media 1 1 160",
				"end stream 1 0", "end stream 1 1", "complete 1"), take(9));
	}

	/** @return the sniffer settings, those the tests change saved */
	private SnifferProviderSettings saveSettings() {
		SnifferProviderSettings sps = EmbeddedDB.getInstance().getSnifferProviderSettings();
		saved = new SnifferProviderSettings();
		saved.setClientConnectionType(sps.getClientConnectionType());
		saved.setCallManagerType(sps.getCallManagerType());
		saved.setServiceAddress(sps.getServiceAddress());
		saved.setServicePort(sps.getServicePort());
		saved.setPcapFileName(sps.getPcapFileName());
		saved.setLanPort(sps.getLanPort());
		saved.setRtpEndpoints(sps.getRtpEndpoints());
		return sps;
	}

	private void startProvider(SnifferClientConnectionType channel, int port, String pcapFileName) throws Exception {
		SnifferProviderSettings sps = saveSettings();
		sps.setClientConnectionType(channel.getType());
		sps.setCallManagerType(SnifferCallManagerType.SIP.getType());
		sps.setServiceAddress("127.0.0.1");
		sps.setServicePort(port);
		sps.setPcapFileName(pcapFileName);

		CallEventListenerRegistrar registrar = new CallEventListenerRegistrar();
		registrar.addListener(new RecordingListener(), CallEventListenerRegistrar.ALL_CHANNELS);
		provider = new SnifferProvider(new ChannelAllocator(1, 4), registrar);
		provider.start();
	}

	@Test
	public void tracksSipCallAndRoutesRtp() throws Exception {
		int port;
		try (ServerSocket ss = new ServerSocket(0)) {
			port = ss.getLocalPort();
		}
		startProvider(SnifferClientConnectionType.TCP, port, null);
		try (Socket agent = new Socket("127.0.0.1", port)) {
			OutputStream out = agent.getOutputStream();
			for (byte[] p : callPackets()) {
				out.write(p);
			}
			out.flush();
			assertCallTracked();
		}
	}

	/** T4: the agent sends one sniffer packet per UDP datagram */
	@Test
	public void tracksSipCallFromUdpAgent() throws Exception {
		try (DatagramSocket agent = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			int port;
			try (DatagramSocket ds = new DatagramSocket(0)) {
				port = ds.getLocalPort();
			}
			startProvider(SnifferClientConnectionType.UDP, port, null);
			for (byte[] p : callPackets()) {
				agent.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), port));
			}
			assertCallTracked();
		}
	}

	/** T4: the embedded sniffer replays a capture of Ethernet/IPv4/UDP frames carrying the call */
	@Test
	public void tracksSipCallFromCapture() throws Exception {
		File pcap = tmp.newFile("lan.pcap");
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pcap))) {
			out.writeInt(0xa1b2c3d4);
			out.writeShort(2);
			out.writeShort(4);
			out.writeLong(0);
			out.writeInt(65535);
			out.writeInt(1);
			for (byte[] p : callPackets()) {
				int len = p.length - 15;
				ByteBuffer f = ByteBuffer.allocate(42 + len);
				f.position(12);
				f.putShort((short) 0x0800);
				f.put((byte) 0x45).put((byte) 0).putShort((short) (28 + len)).putInt(0).put((byte) 64).put((byte) 17).putShort((short) 0);
				f.put(p, 9, 4).put(p, 3, 4);
				f.put(p, 13, 2).put(p, 7, 2).putShort((short) (8 + len)).putShort((short) 0);
				f.put(p, 15, len);
				out.writeLong(0);
				out.writeInt(f.capacity());
				out.writeInt(f.capacity());
				out.write(f.array());
			}
		}
		startProvider(SnifferClientConnectionType.EMBEDDED, 0, pcap.getPath());
		assertCallTracked();
	}

	/**
	 * T4: the embedded sniffer captures lo live with the connector's filter for RTP endpoints,
	 * "udp or (vlan and udp)": the call sent over UDP between the test host's two addresses is
	 * tracked, the SIP INVITE sent before it over TCP is filtered out.
	 */
	@Test(timeout = 60000)
	public void tracksSipCallCapturedLive() throws Exception {
		String host = System.getProperty("test.host.address"), peer = System.getenv("TEST_HOST_PEER");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+") && peer != null);
		SnifferProviderSettings sps = saveSettings();
		sps.setClientConnectionType(SnifferClientConnectionType.EMBEDDED.getType());
		sps.setCallManagerType(SnifferCallManagerType.UNSUPPORTED.getType());
		sps.setLanPort("lo");
		sps.setPcapFileName("");
		sps.setRtpEndpoints(Arrays.asList(peer + ":40000"));
		CallEventListenerRegistrar registrar = new CallEventListenerRegistrar();
		registrar.addListener(new RecordingListener(), CallEventListenerRegistrar.ALL_CHANNELS);
		// joined as SnifferProvider joins them
		connector = new SnifferNetworkConnector();
		callManager = new SipCallManager(new ChannelAllocator(1, 4), new MediaProcessorPool(connector, registrar));
		connector.addSipProcessor(callManager);
		ScheduledExecutorService processor = Executors.newSingleThreadScheduledExecutor();
		processor.scheduleWithFixedDelay(connector::processPackets, 0, 5, TimeUnit.MILLISECONDS);
		try (DatagramSocket a = new DatagramSocket(0, InetAddress.getByName(host)); DatagramSocket b = new DatagramSocket(0, InetAddress.getByName(peer));
				ServerSocket tcp = new ServerSocket(0, 1, b.getLocalAddress()); Socket tcpA = new Socket(b.getLocalAddress(), tcp.getLocalPort(), a.getLocalAddress(), 0)) {
			tcpA.getOutputStream().write(new String(sip("INVITE sip:2002@10.1.1.2 SIP/2.0", "1 INVITE", host, 40010), StandardCharsets.US_ASCII)
					.replace("call-1@", "call-2@").getBytes(StandardCharsets.US_ASCII));
			send(a, b, sip("INVITE sip:2002@10.1.1.2 SIP/2.0", "1 INVITE", host, a.getLocalPort()));
			send(b, a, sip("SIP/2.0 200 OK", "1 INVITE", peer, b.getLocalPort()));
			send(a, b, sip("ACK sip:2002@10.1.1.2 SIP/2.0", "1 ACK", null, -1));
			send(b, a, rtp());
			send(a, b, rtp());
			send(a, b, sip("BYE sip:2002@10.1.1.2 SIP/2.0", "2 BYE", null, -1));
			assertCallTracked();
		} finally {
			// stopped before the call manager, as SnifferProvider joins its processor
			processor.shutdown();
			processor.awaitTermination(1, TimeUnit.SECONDS);
		}
	}

	private static void send(DatagramSocket from, DatagramSocket to, byte[] data) throws Exception {
		from.send(new DatagramPacket(data, data.length, to.getLocalSocketAddress()));
	}
}
