package com.dorlatro.appliance.rtpms.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.appliance.rtpms.sm.RtpSapReader;
import com.dorlatro.appliance.rtpms.sm.RtpSapReaderContext;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManagerContext;
import com.dorlatro.appliance.rtpms.sm.avp.AvpRtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.hdap.HdapRtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.omni.OmniRtpSessionManager;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.TokenAllocator;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * A1: RTP sent to the RTP media server's access points becomes session and media IPC messages on
 * the session topic. The tests start behind the licence check: they build what ActivateRtpmsAction
 * builds once the licence is valid (a SAP's pipe, reader and session manager) and run the ACTIVE
 * state's RTP and quiet timer actions.
 */
public class RtpMediaServerSessionTest {

	private static final String TOPIC = "rtpmsTestSessionTopic";
	/** the session's messages: the first packet may come a little after the stream start (a gap) */
	private static final String AUDIO_SESSION = "ANNOUNCEMENT START AUDIO_STREAM_START( AUDIO_GAP)? AUDIO_SEGMENT STREAM_END END";

	private String host;
	private RtpMediaServerFsmContext fsmContext;
	private RtpSessionManagerContext smContext;
	private IpcMessageReceiver receiver;
	private DatagramSocket rtpSender;

	@Before
	public void setUp() throws Exception {
		host = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+"));
		receiver = new IpcMessageReceiverFactory().getReceiver(URI.create("embedded:///"), TOPIC, "test", "test");
		receiver.open();
		rtpSender = new DatagramSocket(new InetSocketAddress(host, 0));

		fsmContext = new RtpMediaServerFsmContext(new RtpMediaServerFsm(null));
		fsmContext.noticeLog = new AuditLog();
		fsmContext.rtpSapReaderList = new LinkedList<RtpSapReader>();
		fsmContext.rtpSessionManagerList = new LinkedList<RtpSessionManager>();
		fsmContext.sessionTopicSender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), TOPIC, "rtpmsTest");
		fsmContext.sessionTopicSender.open();
		smContext = new RtpSessionManagerContext();
		smContext.voxTimeout = 2000;
		smContext.tokenAllocator = new TokenAllocator(1);
		smContext.sessionTopicSender = fsmContext.sessionTopicSender;
		smContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
	}

	@After
	public void tearDown() {
		if (fsmContext != null) {
			new DeactivateRtpmsAction(fsmContext).execute();
		}
		if (receiver != null) {
			receiver.close();
		}
		if (rtpSender != null) {
			rtpSender.close();
		}
	}

	/** A SAP as ActivateRtpmsAction opens it: its reader over the pipe, feeding the session manager. */
	private void openSap(RtpPacketPipe pipe, RtpSessionManager sessionManager) throws Exception {
		RtpSapReaderContext rsrContext = new RtpSapReaderContext();
		rsrContext.rtpPacketPipeList = Collections.singletonList(pipe);
		rsrContext.rtpSessionManager = sessionManager;
		rsrContext.rtpEventsPt = -1;
		rsrContext.rtpNamedEventPt = 101;
		rsrContext.rtpToneEventPt = -1;
		RtpSapReader reader = new RtpSapReader(rsrContext);
		reader.setPreProcessing(true);
		fsmContext.rtpSessionManagerList.add(sessionManager);
		fsmContext.rtpSapReaderList.add(reader);
		reader.open();
	}

	private int freePort() throws Exception {
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			return s.getLocalPort();
		}
	}

	/** A G.711 u-law RTP packet with an extension (or none) and 20 ms of samples (or none). */
	private static RtpPacket packet(byte[] extension, boolean samples) {
		RtpPacket p = new RtpPacket();
		p.setPayloadType(0);
		p.setSsrcIdentifier(0x1234);
		p.setPayload(samples ? new byte[160] : new byte[0]);
		if (extension != null) {
			p.setExtension(extension);
		}
		return p;
	}

	/** Sends the packets 20 ms apart, in sequence. */
	private void sendRtp(InetSocketAddress to, RtpPacket... packets) throws Exception {
		for (int i = 0; i < packets.length; i++) {
			packets[i].setSequenceNumber(1000 + i);
			packets[i].setTimeStamp(160L * i);
			byte[] b = packets[i].asBytes();
			rtpSender.send(new DatagramPacket(b, b.length, to));
			Thread.sleep(20);
		}
	}

	private static long count(List<IpcMessage> msgs, MediaIpcMessageType type) {
		return msgs.stream().filter(m -> m instanceof MediaIpcMessage && ((MediaIpcMessage) m).messageType == type).count();
	}

	private static byte[] extension(int id, byte[] data) {
		return ByteBuffer.allocate(4 + data.length).putShort((short) id).putShort((short) (data.length / 4)).put(data).array();
	}

	/** Runs the RTP (100 ms) and quiet timer actions until the session END message is out. */
	private List<IpcMessage> runUntilSessionEnd() throws Exception {
		OnRtpEventAction onRtpEvent = new OnRtpEventAction(fsmContext);
		OnQuietEventAction onQuietEvent = new OnQuietEventAction(fsmContext);
		List<IpcMessage> msgs = new ArrayList<IpcMessage>();
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			onRtpEvent.execute(new FsmEvent<Object>(RtpMediaServerFsm.RTP_EVENT_ID));
			onQuietEvent.execute(new FsmEvent<Object>(RtpMediaServerFsm.QUIET_EVENT_ID));
			msgs.addAll(receiver.poll(100));
			IpcMessage last = msgs.isEmpty() ? null : msgs.get(msgs.size() - 1);
			if (last instanceof SessionIpcMessage && ((SessionIpcMessage) last).messageType == SessionIpcMessageType.END) {
				return msgs;
			}
		}
		throw new AssertionError("No session end; got " + types(msgs));
	}

	private static String types(List<IpcMessage> msgs) {
		StringBuilder sb = new StringBuilder();
		String previous = null;
		for (IpcMessage m : msgs) {
			String t = (m instanceof SessionIpcMessage) ? ((SessionIpcMessage) m).messageType.name()
					: ((MediaIpcMessage) m).messageType.name();
			if (!t.equals(previous)) {
				sb.append(sb.length() == 0 ? "" : " ").append(t);
			}
			previous = t;
		}
		return sb.toString();
	}

	/** Checks every message is of one session, and returns the session end's metadata. */
	private static SessionMetaData endOf(List<IpcMessage> msgs) throws Exception {
		String sessionId = ((SessionIpcMessage) msgs.get(0)).sessionId;
		for (IpcMessage m : msgs) {
			assertEquals(sessionId, (m instanceof SessionIpcMessage) ? ((SessionIpcMessage) m).sessionId : ((MediaIpcMessage) m).sessionId);
		}
		SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlBytes(((SessionIpcMessage) msgs.get(msgs.size() - 1)).messagePayload);
		assertEquals(sessionId, smd.getSessionId());
		assertEquals(SessionEndReason.NORMAL, smd.getEndReason());
		return smd;
	}

	// A1: plain RTP AVP on a unicast SAP is one session, ended by the VoX timeout
	@Test(timeout = 30000)
	public void testAvpRtpOnUnicastSap() throws Exception {
		InetSocketAddress sap = new InetSocketAddress(host, freePort());
		openSap(new RtpPacketDatagramPipe(sap), new AvpRtpSessionManager(smContext));
		sendRtp(sap, packet(null, true), packet(null, true), packet(null, true), packet(null, true), packet(null, true));
		long sent = System.currentTimeMillis();
		List<IpcMessage> msgs = runUntilSessionEnd();
		assertTrue(System.currentTimeMillis() - sent >= smContext.voxTimeout);
		assertTrue(types(msgs), types(msgs).matches(AUDIO_SESSION));
		assertEquals(5, count(msgs, MediaIpcMessageType.AUDIO_SEGMENT));
		SessionMetaData smd = endOf(msgs);
		assertEquals(host + ":" + rtpSender.getLocalPort(), smd.getParticipants().get(0).getAddress());
		assertEquals(host + ":" + sap.getPort(), smd.getParticipants().get(1).getAddress());
		assertEquals(0, smContext.tokenAllocator.getIssuedTokens());
	}

	// A1: Hytera HDAP RTP: the radio IDs are the participants, the last-packet flag ends the session
	@Test(timeout = 30000)
	public void testHdapRtpEndsOnLastPacket() throws Exception {
		InetSocketAddress sap = new InetSocketAddress(host, freePort());
		openSap(new RtpPacketDatagramPipe(sap), new HdapRtpSessionManager(smContext));
		// slot 1, source MPT1327 prefix 42 ident 100, destination prefix 0 ident 1, group call
		byte[] hdap = extension(0x0015, new byte[] { 0x02, 0x05, 0x40, 0x64, 0, 0, 1, 1, 0, 0, 0, 0 });
		byte[] last = hdap.clone();
		last[4] = 0x03;
		sendRtp(sap, packet(hdap, true), packet(hdap, true), packet(hdap, true), packet(last, true));
		long sent = System.currentTimeMillis();
		List<IpcMessage> msgs = runUntilSessionEnd();
		assertTrue(System.currentTimeMillis() - sent < smContext.voxTimeout);
		assertTrue(types(msgs), types(msgs).matches(AUDIO_SESSION));
		SessionMetaData smd = endOf(msgs);
		assertEquals("100-42", smd.getParticipants().get(0).getAddress());
		assertEquals("1-0", smd.getParticipants().get(1).getAddress());
		assertEquals(Boolean.TRUE, smd.getMulticast());
	}

	// A1: Omnitronics RTP: call set-up and end info bound the session, location info is a data stream
	@Test(timeout = 30000)
	public void testOmniRtpCallWithLocation() throws Exception {
		InetSocketAddress sap = new InetSocketAddress(host, freePort());
		openSap(new RtpPacketDatagramPipe(sap), new OmniRtpSessionManager(smContext));
		// radio call info: individual call set-up, source MPT1327 prefix 42 ident 100, destination 40/1
		byte[] setup = extension(0x1000, ByteBuffer.allocate(12).put(new byte[] { 1, 0, 0, 0 })
				.putInt(0x00054064).putInt(0x00050001).array());
		byte[] end = setup.clone();
		end[6] = 1;
		byte[] gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47".getBytes("US-ASCII");
		byte[] location = extension(0x1000, ByteBuffer.allocate(4 + 68).put(new byte[] { 3, 0, 0, 0 }).put(gga).array());
		sendRtp(sap, packet(setup, true), packet(setup, true), packet(location, false), packet(setup, true), packet(end, false));
		long sent = System.currentTimeMillis();
		List<IpcMessage> msgs = runUntilSessionEnd();
		assertTrue(System.currentTimeMillis() - sent < smContext.voxTimeout);
		assertEquals(3, count(msgs, MediaIpcMessageType.AUDIO_SEGMENT));
		assertEquals(1, count(msgs, MediaIpcMessageType.DATA_STREAM_START));
		assertEquals(1, count(msgs, MediaIpcMessageType.DATA_EVENT));
		assertEquals(2, count(msgs, MediaIpcMessageType.STREAM_END));
		SessionMetaData smd = endOf(msgs);
		assertEquals("100-42", smd.getParticipants().get(0).getAddress());
		assertEquals("1-40", smd.getParticipants().get(1).getAddress());
	}

	// A1: an Omnitronics call whose audio lasts longer than the VoX timeout stays one session until its end info
	@Test(timeout = 30000)
	public void testOmniRtpCallLongerThanVoxTimeout() throws Exception {
		smContext.voxTimeout = 500;
		final InetSocketAddress sap = new InetSocketAddress(host, freePort());
		openSap(new RtpPacketDatagramPipe(sap), new OmniRtpSessionManager(smContext));
		byte[] setup = extension(0x1000, ByteBuffer.allocate(12).put(new byte[] { 1, 0, 0, 0 })
				.putInt(0x00054064).putInt(0x00050001).array());
		byte[] end = setup.clone();
		end[6] = 1;
		final RtpPacket[] packets = new RtpPacket[61];
		for (int i = 0; i < 60; i++) {
			packets[i] = packet(setup, true);
		}
		packets[60] = packet(end, false);
		Thread sender = new Thread(() -> {
			try {
				sendRtp(sap, packets);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		sender.start();
		List<IpcMessage> msgs = runUntilSessionEnd();
		sender.join();
		assertEquals(60, count(msgs, MediaIpcMessageType.AUDIO_SEGMENT));
		endOf(msgs);
	}

	// A1: plain RTP sent to a multicast SAP's group on the test host's interface
	@Test(timeout = 30000)
	public void testAvpRtpOnMulticastSap() throws Exception {
		NetworkInterface nif = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
		assertNotNull(nif);
		InetSocketAddress group = new InetSocketAddress("239.77.0.9", freePort());
		openSap(new RtpPacketDatagramPipe(group, nif), new AvpRtpSessionManager(smContext));
		sendRtp(group, packet(null, true), packet(null, true), packet(null, true));
		List<IpcMessage> msgs = runUntilSessionEnd();
		assertTrue(types(msgs), types(msgs).matches(AUDIO_SESSION));
		assertEquals(3, count(msgs, MediaIpcMessageType.AUDIO_SEGMENT));
		SessionMetaData smd = endOf(msgs);
		assertEquals(host + ":" + rtpSender.getLocalPort(), smd.getParticipants().get(0).getAddress());
		assertEquals(group.getAddress().getHostAddress() + ":" + group.getPort(), smd.getParticipants().get(1).getAddress());
	}
}
