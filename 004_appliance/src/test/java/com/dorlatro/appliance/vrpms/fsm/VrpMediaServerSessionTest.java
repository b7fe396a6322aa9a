package com.dorlatro.appliance.vrpms.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.RadioAddressSchemeType;
import com.dorlatro.appliance.vrpms.sm.VrpSessionManager;
import com.dorlatro.appliance.vrpms.sm.VrpSessionManagerContext;
import com.dorlatro.audit.log.AuditLog;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcMessageReceiver;
import com.dorlatro.ipc.IpcMessageReceiverFactory;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.mpt.Mpt1343NumberFactory;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

/**
 * A4: VRP radio packets sent to the VRP media server's socket become session and media IPC
 * messages. The test starts behind the licence check: it builds what ActivateVrpmsAction builds
 * once the licence is valid and runs the ACTIVE state's NIO and quiet timer actions.
 */
public class VrpMediaServerSessionTest {

	private static final String TOPIC = "vrpmsTestSessionTopic";

	private VrpMediaServerFsmContext fsmContext;
	private IpcMessageReceiver receiver;
	private DatagramSocket vrpSender;

	@After
	public void tearDown() {
		if (fsmContext != null) {
			new DeactivateVrpmsAction(fsmContext).execute();
		}
		if (receiver != null) {
			receiver.close();
		}
		if (vrpSender != null) {
			vrpSender.close();
		}
	}

	/** An RTP packet with a VRP extension (call state, MPT1327 calling 42/100, called 40/1). */
	private static RtpPacket vrpPacket(UUID call, int callState, int seqNo, boolean samples) {
		ByteBuffer ext = ByteBuffer.allocate(32).putShort((short) 0xA001).putShort((short) 7)
				.putLong(call.getMostSignificantBits()).putLong(call.getLeastSignificantBits())
				.put(new byte[] { (byte) callState, 0, 0, 0 }).putInt(0x00054064).putInt(0x00050001);
		RtpPacket p = new RtpPacket();
		p.setPayloadType(0);
		p.setSequenceNumber(seqNo);
		p.setTimeStamp(160L * seqNo);
		p.setSsrcIdentifier(0x4321);
		p.setExtension(ext.array());
		p.setPayload(samples ? new byte[160] : new byte[0]);
		return p;
	}

	// A4: a VRP call (start, audio, end of call) on the VRP socket is one recorded session
	@Test(timeout = 30000)
	public void testVrpCallBecomesSession() throws Exception {
		String host = System.getProperty("test.host.address");
		Assume.assumeTrue("needs the test host (build-and-test.sh)", host != null && host.matches("[0-9.]+"));
		receiver = new IpcMessageReceiverFactory().getReceiver(URI.create("embedded:///"), TOPIC, "test", "test");
		receiver.open();
		vrpSender = new DatagramSocket(new InetSocketAddress(host, 0));
		InetSocketAddress vrpSocket;
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			vrpSocket = (InetSocketAddress) s.getLocalSocketAddress();
		}

		// past the licence check: the session manager on the VRP socket, MPT1343 numbering
		fsmContext = new VrpMediaServerFsmContext(new VrpMediaServerFsm(null));
		fsmContext.noticeLog = new AuditLog();
		fsmContext.sessionTopicSender = new IpcMessageSenderFactory().getSender(URI.create("embedded:///"), TOPIC, "vrpmsTest");
		fsmContext.sessionTopicSender.open();
		VrpSessionManagerContext vsmContext = new VrpSessionManagerContext();
		vsmContext.maxSessions = 1;
		vsmContext.voxTimeout = 15000;
		vsmContext.addressType = RadioAddressSchemeType.MPT1343;
		vsmContext.mpt1343NumberFactory = new Mpt1343NumberFactory();
		vsmContext.mpt1343NumberFactory.addFleet(242, 2001, 2002, 3, 3);
		vsmContext.sessionTopicSender = fsmContext.sessionTopicSender;
		vsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
		fsmContext.vrpSessionManager = new VrpSessionManager(vsmContext);
		fsmContext.rtpPacketPipe = new RtpPacketDatagramPipe(vrpSocket);
		fsmContext.rtpPacketPipe.setRtpPacketListener(fsmContext.vrpSessionManager);
		fsmContext.rtpPacketPipe.open();

		UUID call = UUID.randomUUID();
		RtpPacket plain = vrpPacket(call, 1, 1, true);
		plain.setExtension(null); // not VRP: disregarded
		RtpPacket[] packets = { plain, vrpPacket(call, 1, 2, false), vrpPacket(call, 0, 3, true),
				vrpPacket(call, 0, 4, true), vrpPacket(call, 0, 5, true), vrpPacket(call, 2, 6, false) };
		for (RtpPacket p : packets) {
			byte[] b = p.asBytes();
			vrpSender.send(new DatagramPacket(b, b.length, vrpSocket));
			Thread.sleep(20);
		}

		OnNioEventAction onNioEvent = new OnNioEventAction(fsmContext);
		OnQuietEventAction onQuietEvent = new OnQuietEventAction(fsmContext);
		List<IpcMessage> msgs = new ArrayList<IpcMessage>();
		StringBuilder types = new StringBuilder();
		while (!types.toString().endsWith(" END")) {
			onNioEvent.execute(new FsmEvent<Object>(VrpMediaServerFsm.NIO_EVENT_ID));
			onQuietEvent.execute(new FsmEvent<Object>(VrpMediaServerFsm.QUIET_EVENT_ID));
			for (IpcMessage m : receiver.poll(100)) {
				msgs.add(m);
				types.append(' ').append(m instanceof SessionIpcMessage ? ((SessionIpcMessage) m).messageType
						: ((MediaIpcMessage) m).messageType);
			}
		}
		assertTrue(types.toString(), types.toString().matches(
				" ANNOUNCEMENT START AUDIO_STREAM_START( AUDIO_GAP)?( AUDIO_SEGMENT){3} STREAM_END END"));
		assertEquals(0, fsmContext.vrpSessionManager.getActiveSessionCount());
		SessionIpcMessage end = (SessionIpcMessage) msgs.get(msgs.size() - 1);
		assertEquals(SessionIpcMessageType.END, end.messageType);
		SessionMetaData smd = SessionMetaDataXmlUtility.fromXmlBytes(end.messagePayload);
		// MPT1343: prefix 42 is NP 242, fleet FIN 2001 from ident 2; ident 100 is unit 298
		assertEquals("2422001298", smd.getParticipants().get(0).getAddress());
		assertEquals(end.sessionId, ((SessionIpcMessage) msgs.get(0)).sessionId);
	}
}
