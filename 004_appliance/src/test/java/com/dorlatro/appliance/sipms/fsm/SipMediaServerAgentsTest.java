package com.dorlatro.appliance.sipms.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.ais.AisUserRegistrationUA;
import com.dorlatro.appliance.sipms.rua.issi.IssiUserRegistrationUA;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.issi.IssiSubscriberUnitId;
import com.dorlatro.protocol.issi.body.IssiRegisterParameters;
import com.dorlatro.protocol.issi.body.register.IssiRForceRegister;
import com.dorlatro.protocol.issi.rtp.IssiFullRateVoice;
import com.dorlatro.protocol.issi.rtp.IssiPacketType;
import com.dorlatro.protocol.issi.rtp.IssiRfPttControlWord;
import com.dorlatro.protocol.issi.rtp.IssiRtpPayload;
import com.dorlatro.protocol.issi.sip.message.IssiBodyContent;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sip.ClientTransaction;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.ListeningPoint;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.SipFactory;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.SipStack;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A3: the SIP media server's BIB, ED-137, ACOM and P25 ISSI recording user agents and its AIS and
 * ISSI registration user agents, against a SIP peer the test plays on the test host. Like
 * SipMediaServerSessionTest, it starts behind the licence check with what ActivateSipmsAction builds
 * and hands the stack's events and timer ticks to the ACTIVE state's actions.
 */
public class SipMediaServerAgentsTest extends SipMediaServerTestBase {

	private static final String TOPIC = "sipmsAgentsTestTopic";
	private static final int SIP_PORT = 5062, PEER_PORT = 5072, RTP_PORT_BASE = 7100, RTSP_PORT = 8554;
	private SipStack peerStack;
	private SipProvider peer;
	private MessageFactory messages;
	private HeaderFactory headers;
	private AddressFactory addresses;
	private final BlockingQueue<EventObject> events = new LinkedBlockingQueue<EventObject>();
	/** Events a wait passed over, seen again by the next wait. */
	private final List<EventObject> held = new ArrayList<EventObject>();

	@Before
	public void setUp() throws Exception {
		activate(TOPIC, SIP_PORT, RTP_PORT_BASE);
		ctx.rtspSocketAddress = new InetSocketAddress(host, RTSP_PORT);

		// the test's SIP peer: a JAIN-SIP stack on the test host whose events are queued
		peerStack = newStack("Peer");
		peer = peerStack.createSipProvider(peerStack.createListeningPoint(host, PEER_PORT, ListeningPoint.UDP));
		peer.addSipListener(new SipListener() {
			public void processRequest(RequestEvent e) { events.add(e); }
			public void processResponse(ResponseEvent e) { events.add(e); }
			public void processTimeout(TimeoutEvent e) { events.add(e); }
			public void processIOException(IOExceptionEvent e) { }
			public void processTransactionTerminated(TransactionTerminatedEvent e) { }
			public void processDialogTerminated(DialogTerminatedEvent e) { }
		});
		messages = SipFactory.getInstance().createMessageFactory();
		headers = SipFactory.getInstance().createHeaderFactory();
		addresses = SipFactory.getInstance().createAddressFactory();
	}

	@After
	public void tearDown() {
		if (peerStack != null) {
			peerStack.stop();
		}
	}

	private List<ViaHeader> via() throws Exception {
		return new ArrayList<ViaHeader>(Arrays.asList(headers.createViaHeader(host, PEER_PORT, "udp", null)));
	}

	/** Sends an out-of-dialog request to the media server: request URI user, To and From as given. */
	private ClientTransaction send(String method, String to, String from, String type, String subType, String body)
			throws Exception {
		SipURI ruri = addresses.createSipURI("recorder", host + ":" + SIP_PORT);
		Request r = messages.createRequest(ruri, method, peer.getNewCallId(), headers.createCSeqHeader(1L, method),
				headers.createFromHeader(addresses.createAddress(from), "a1"),
				headers.createToHeader(addresses.createAddress(to), null), via(), headers.createMaxForwardsHeader(70));
		if (body != null) {
			r.setContent(body, headers.createContentTypeHeader(type, subType));
		}
		r.addHeader(headers.createContactHeader(addresses.createAddress("sip:peer@" + host + ":" + PEER_PORT)));
		ClientTransaction ct = peer.getNewClientTransaction(r);
		ct.sendRequest();
		return ct;
	}

	/** Waits for the next event of a kind (a final response to a method, or a request), keeping the others. */
	private EventObject next(String method, boolean request) throws Exception {
		long end = System.currentTimeMillis() + 5000;
		List<EventObject> skipped = new ArrayList<EventObject>();
		EventObject e;
		while ((e = held.isEmpty() ? events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) : held.remove(0)) != null) {
			skipped.add(e);
			if (request && e instanceof RequestEvent && ((RequestEvent) e).getRequest().getMethod().equals(method)) {
				skipped.remove(e);
				held.addAll(0, skipped);
				return e;
			}
			if (!request && e instanceof ResponseEvent) {
				Response r = ((ResponseEvent) e).getResponse();
				if (r.getStatusCode() >= 200 && method.equals(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod())) {
					skipped.remove(e);
					held.addAll(0, skipped);
					return e;
				}
			}
		}
		throw new AssertionError("No " + (request ? "request " : "final response to ") + method);
	}

	private Response response(String method) throws Exception {
		return ((ResponseEvent) next(method, false)).getResponse();
	}

	/** Sends an INVITE, takes its 200 and ACKs it; returns the dialog. */
	private Dialog invite(String to, String from, String type, String subType, String body, StringBuilder answer)
			throws Exception {
		ClientTransaction ct = send(Request.INVITE, to, from, type, subType, body);
		Response ok = response(Request.INVITE);
		assertEquals(Response.OK, ok.getStatusCode());
		answer.append(new String(ok.getRawContent(), "US-ASCII"));
		Dialog dialog = ct.getDialog();
		dialog.sendAck(dialog.createAck(1L));
		Thread.sleep(100);
		return dialog;
	}

	private void inDialog(Dialog dialog, String method, String subType, String body) throws Exception {
		Request r = dialog.createRequest(method);
		if (body != null) {
			r.setContent(body, headers.createContentTypeHeader("application", subType));
		}
		dialog.sendRequest(peer.getNewClientTransaction(r));
		assertEquals(Response.OK, response(method).getStatusCode());
	}

	private String sdpOffer(int port, String pt, String rtpmap) {
		return "v=0\r\no=peer 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP " + pt + "\r\na=rtpmap:" + pt + " " + rtpmap + "\r\na=sendonly\r\n";
	}

	private static InetSocketAddress answered(String host, String sdp) {
		Matcher m = Pattern.compile("m=audio (\\d+) ").matcher(sdp);
		assertTrue(sdp, m.find());
		return new InetSocketAddress(host, Integer.parseInt(m.group(1)));
	}

	private void rtp(DatagramSocket s, InetSocketAddress to, int pt, int seqNo, byte[] payload) throws Exception {
		RtpPacket p = new RtpPacket();
		p.setPayloadType(pt);
		p.setSsrcIdentifier(0x5678);
		p.setPayload(payload);
		p.setSequenceNumber(seqNo);
		p.setTimeStamp(160L * seqNo);
		byte[] b = p.asBytes();
		s.send(new DatagramPacket(b, b.length, to));
		Thread.sleep(20);
		tick(SipMediaServerFsm.RTP_EVENT_ID);
	}

	/** The message types on the session topic, runs of a type shown once. */
	private static String types(List<IpcMessage> msgs) {
		StringBuilder sb = new StringBuilder();
		String previous = null;
		for (IpcMessage m : msgs) {
			String t = (m instanceof SessionIpcMessage) ? ((SessionIpcMessage) m).messageType.name()
					: ((MediaIpcMessage) m).messageType.name();
			if (!t.equals(previous)) {
				sb.append(sb.length() == 0 ? "" : " ").append(t);
				previous = t;
			}
		}
		return sb.toString();
	}

	private static SessionMetaData end(List<IpcMessage> msgs) throws Exception {
		for (IpcMessage m : msgs) {
			if (m instanceof SessionIpcMessage && ((SessionIpcMessage) m).messageType == SessionIpcMessageType.END) {
				return SessionMetaDataXmlUtility.fromXmlBytes(((SessionIpcMessage) m).messagePayload);
			}
		}
		throw new AssertionError("No END");
	}

	private static String addresses(SessionMetaData smd) {
		List<String> a = new ArrayList<String>();
		smd.getParticipants().forEach(p -> a.add(p.getAddress()));
		return a.toString();
	}

	// A3: a BIB (black in box) call: the From URI's near/far end addresses become the session's parties
	@Test(timeout = 30000)
	public void testBibCall() throws Exception {
		StringBuilder answer = new StringBuilder();
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			Dialog dialog = invite("sip:recorder.bib@" + host, "sip:bib1@" + host + ":" + PEER_PORT
					+ ";x-nearendaddr=1001;x-farendaddr=2002", "application", "sdp", sdpOffer(s.getLocalPort(), "0", "PCMU/8000"), answer);
			InetSocketAddress to = answered(host, answer.toString());
			for (int i = 0; i < 10; i++) {
				rtp(s, to, 0, 100 + i, new byte[160]);
			}
			Thread.sleep(200);
			tick(SipMediaServerFsm.RTP_EVENT_ID);
			inDialog(dialog, Request.BYE, null, null);
		}
		List<IpcMessage> msgs = runUntilDone();
		String types = types(msgs);
		assertTrue(types, types.matches("ANNOUNCEMENT START AUDIO_STREAM_START( AUDIO_GAP)? AUDIO_SEGMENT( AUDIO_GAP)? STREAM_END END"));
		assertEquals("[1001, 2002]", addresses(end(msgs)));
	}

	// A3: an ED-137 call is answered with the recorder's RTSP server, which then takes the media
	@Test(timeout = 30000)
	public void testEd137Call() throws Exception {
		StringBuilder answer = new StringBuilder();
		Dialog dialog = invite("sip:recorder.ed137@" + host, "sip:radio1@" + host + ":" + PEER_PORT,
				"application", "sdp", sdpOffer(9000, "0", "PCMU/8000"), answer);
		assertTrue(answer.toString(), answer.toString().contains("c=IN IP4 " + host + "\r\n"));
		assertTrue(answer.toString(), answer.toString().contains("m=audio " + RTSP_PORT + " TCP/RTSP 0\r\n"));
		inDialog(dialog, Request.BYE, null, null);
		assertTrue(types(runUntilDone()), receiver.poll(100).isEmpty());
	}

	private static String zetron(String... nameValues) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><metadata>");
		for (int i = 0; i < nameValues.length; i += 2) {
			sb.append("<data name=\"").append(nameValues[i]).append("\">").append(nameValues[i + 1]).append("</data>");
		}
		return sb.append("</metadata>").toString();
	}

	// A3: an ACOM call: Zetron metadata in INFO requests starts and stops the recorded session
	@Test(timeout = 30000)
	public void testAcomCall() throws Exception {
		StringBuilder answer = new StringBuilder();
		List<IpcMessage> msgs = new ArrayList<IpcMessage>();
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			Dialog dialog = invite("sip:recorder.acom@" + host, "sip:console1@" + host + ":" + PEER_PORT,
					"application", "sdp", sdpOffer(s.getLocalPort(), "0", "PCMU/8000"), answer);
			InetSocketAddress to = answered(host, answer.toString());
			inDialog(dialog, Request.INFO, "vnd.zetron.log+xml", zetron("StartTime", "2024-01-01 10:00:00+00:00",
					"Source", "1001", "Destination", "2002", "Direction", "Outgoing"));
			for (int i = 0; i < 10; i++) {
				rtp(s, to, 0, 100 + i, new byte[160]);
			}
			inDialog(dialog, Request.INFO, "vnd.zetron.log+xml", zetron("StopTime", "2024-01-01 10:00:05+00:00"));
			msgs.addAll(receiver.poll(300));
			inDialog(dialog, Request.BYE, null, null);
		}
		msgs.addAll(runUntilDone());
		String types = types(msgs);
		// the metadata (XML) and location (NMEA) data streams and the audio stream
		assertTrue(types, types.matches("ANNOUNCEMENT START DATA_STREAM_START .*AUDIO_STREAM_START .*AUDIO_SEGMENT.* STREAM_END END"));
		assertTrue(types, types.contains("DATA_EVENT"));
		SessionMetaData smd = end(msgs);
		assertEquals("[1001, 2002]", addresses(smd));
		assertEquals(SessionEndReason.NORMAL, smd.getEndReason());
	}

	// A3: an ACOM start whose data entry carries the start marker as its value starts the recorded session
	@Test(timeout = 30000)
	public void testAcomStartMarkerAsValue() throws Exception {
		StringBuilder answer = new StringBuilder();
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			Dialog dialog = invite("sip:recorder.acom@" + host, "sip:console1@" + host + ":" + PEER_PORT,
					"application", "sdp", sdpOffer(s.getLocalPort(), "0", "PCMU/8000"), answer);
			inDialog(dialog, Request.INFO, "vnd.zetron.log+xml", zetron("Event", "StartTime", "Source", "1001",
					"Destination", "2002"));
			inDialog(dialog, Request.BYE, null, null);
		}
		List<IpcMessage> msgs = runUntilDone();
		assertTrue(types(msgs), types(msgs).startsWith("ANNOUNCEMENT START"));
		assertEquals("[1001, 2002]", addresses(end(msgs)));
	}

	private static byte[] issi(int type, IssiSubscriberUnitId suid, int voiceFrames) throws Exception {
		IssiPacketType pt = new IssiPacketType();
		pt.setType(type);
		IssiRtpPayload p = new IssiRtpPayload(pt);
		if (suid != null) {
			p.setRfPttControlWord(new IssiRfPttControlWord(suid));
		}
		if (voiceFrames > 0) {
			List<IssiFullRateVoice> v = new ArrayList<IssiFullRateVoice>();
			for (int i = 0; i < voiceFrames; i++) {
				IssiFullRateVoice f = new IssiFullRateVoice(IssiFullRateVoice.FR1 + i);
				f.setVoiceFrame(new byte[IssiFullRateVoice.VOICE_FRAME_LEN]);
				v.add(f);
			}
			p.setFullRateVoice(v);
		}
		return p.asBytes();
	}

	// A3: a P25 ISSI group call: PTT start, voice and PTT end in ISSI RTP payloads become the recorded session;
	// a heartbeat query is answered with a heartbeat sent back to the offering peer
	@Test(timeout = 30000)
	public void testIssiCall() throws Exception {
		StringBuilder answer = new StringBuilder();
		String group = "00002a000001";
		List<IpcMessage> msgs;
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			String body = "--b1\r\nContent-Type: application/sdp\r\n\r\n" + sdpOffer(s.getLocalPort(), "100", "X-TIA-P25-IMBE/8000")
					+ "--b1\r\nContent-Type: application/x-tia-p25-issi\r\n\r\nc-pretype:0\r\n--b1--\r\n";
			Dialog dialog = invite("sip:" + group + "@p25dr;user=TIA-P25-SG", "sip:rfss1@" + host + ":" + PEER_PORT,
					"multipart", "mixed;boundary=b1", body, answer);
			InetSocketAddress to = answered(host, answer.toString());
			rtp(s, to, 100, 1, issi(IssiPacketType.HEARTBEAT_QUERY, null, 0));
			rtp(s, to, 100, 2, issi(IssiPacketType.PTT_TX_START, new IssiSubscriberUnitId(0x2a00000001234L), 0));
			for (int i = 0; i < 5; i++) {
				rtp(s, to, 100, 3 + i, issi(IssiPacketType.PTT_TX_PROGRESS, null, 3));
			}
			rtp(s, to, 100, 8, issi(IssiPacketType.PTT_TX_END, null, 0));
			inDialog(dialog, Request.BYE, null, null);
			msgs = runUntilDone();
			s.setSoTimeout(2000);
			DatagramPacket hb = new DatagramPacket(new byte[512], 512);
			s.receive(hb);
			RtpPacket hbRtp = new RtpPacket(Arrays.copyOf(hb.getData(), hb.getLength()));
			assertEquals(IssiPacketType.HEARTBEAT, new IssiRtpPayload(hbRtp.getPayload()).getPacketType().getType());
		}
		String types = types(msgs);
		assertTrue(types, types.matches("ANNOUNCEMENT START UPDATE AUDIO_STREAM_START .*AUDIO_SEGMENT.* STREAM_END END"));
		SessionMetaData smd = end(msgs);
		assertEquals("[sip:" + group + "@p25dr;user=TIA-P25-SG, 02A00000001234]", addresses(smd));
		assertTrue(smd.getMulticast());
	}

	// A3: a P25 ISSI call whose RTP sequence number wraps past 65535 keeps all its voice up to the PTT end
	@Test(timeout = 30000)
	public void testIssiCallAcrossSequenceWrap() throws Exception {
		StringBuilder answer = new StringBuilder();
		List<IpcMessage> msgs;
		try (DatagramSocket s = new DatagramSocket(new InetSocketAddress(host, 0))) {
			String body = "--b1\r\nContent-Type: application/sdp\r\n\r\n" + sdpOffer(s.getLocalPort(), "100", "X-TIA-P25-IMBE/8000")
					+ "--b1\r\nContent-Type: application/x-tia-p25-issi\r\n\r\nc-pretype:0\r\n--b1--\r\n";
			Dialog dialog = invite("sip:00002a000001@p25dr;user=TIA-P25-SG", "sip:rfss1@" + host + ":" + PEER_PORT,
					"multipart", "mixed;boundary=b1", body, answer);
			InetSocketAddress to = answered(host, answer.toString());
			rtp(s, to, 100, 65533, issi(IssiPacketType.PTT_TX_START, new IssiSubscriberUnitId(0x2a00000001234L), 0));
			for (int i = 0; i < 5; i++) {
				rtp(s, to, 100, (65534 + i) & 0xFFFF, issi(IssiPacketType.PTT_TX_PROGRESS, null, 3));
			}
			rtp(s, to, 100, 3, issi(IssiPacketType.PTT_TX_END, null, 0));
			inDialog(dialog, Request.BYE, null, null);
			msgs = runUntilDone();
		}
		assertEquals(5 * 3, segments(msgs));
	}

	/** The registrar's answer to the REGISTER the peer got: 200 with the binding's lifetime. */
	private Request registrar(int expires) throws Exception {
		RequestEvent e = (RequestEvent) next(Request.REGISTER, true);
		Request r = e.getRequest();
		Response resp = messages.createResponse(Response.OK, r);
		ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME).clone();
		contact.setExpires(Math.min(expires, ((ExpiresHeader) r.getHeader(ExpiresHeader.NAME)).getExpires()));
		resp.addHeader(contact);
		peer.sendResponse(resp);
		return r;
	}

	private SipRegistrationUA add(SipRegistrationUA rua) {
		ctx.ruaMap.put(rua.getCallId(), rua);
		ctx.ruaIdList.add(rua.getCallId());
		ctx.ruaIdRegisterList.addAll(ctx.ruaIdList);
		return rua;
	}

	/** Deregistration as the server's shutdown does it; the UA is gone once the registrar has taken it. */
	private void deregister() throws Exception {
		Thread.sleep(300);
		synchronized (ctx.sipListener) {
			new EndAllRegisterSessionsAction(ctx).execute();
		}
		assertEquals(0, ((ExpiresHeader) registrar(0).getHeader(ExpiresHeader.NAME)).getExpires());
		long end = System.currentTimeMillis() + 5000;
		while (!ctx.ruaMap.isEmpty() && System.currentTimeMillis() < end) {
			tick(SipMediaServerFsm.REGISTER_EVENT_ID);
			Thread.sleep(100);
		}
		assertTrue(ctx.ruaMap.isEmpty());
	}

	// A3: an AIS registration UA registers its DMR group with the Ais-Reach header and deregisters
	@Test(timeout = 30000)
	public void testAisRegistration() throws Exception {
		add(new AisUserRegistrationUA(ctx.ruaContext, new SipAoRBinding(host + ":" + PEER_PORT, null, "group9@" + host,
				"recorder@" + host + ":" + SIP_PORT, SipAoRBindingType.DMR_AIS_GROUP, 3600, null, null)));
		tick(SipMediaServerFsm.REGISTER_EVENT_ID);
		Request r = registrar(3600);
		assertEquals("group", r.getHeader("Ais-Reach").toString().replaceAll("^Ais-Reach:\\s*|\\s+$", ""));
		assertEquals("sip:group9@" + host, ((javax.sip.header.ToHeader) r.getHeader("To")).getAddress().getURI().toString());
		deregister();
	}

	// A3: an ISSI registration UA registers its SU, and re-registers when the home RFSS forces it
	@Test(timeout = 30000)
	public void testIssiRegistration() throws Exception {
		String su = "00002a00001234@p25dr";
		add(new IssiUserRegistrationUA(ctx.ruaContext, new SipAoRBinding(host + ":" + PEER_PORT, null, su + ";user=TIA-P25-SU",
				"recorder@" + host + ":" + SIP_PORT, SipAoRBindingType.P25_ISSI_USER, 3600, null, null)));
		tick(SipMediaServerFsm.REGISTER_EVENT_ID);
		assertNotNull(registrar(3600).getHeader("Accept"));

		// the home RFSS sends REGISTER with r-force: the UA answers 200 and registers again at once
		IssiBodyContent force = new IssiBodyContent();
		new IssiRegisterParameters(force.getIssiBody()).setForceRegister(new IssiRForceRegister(true));
		Thread.sleep(300);
		send(Request.REGISTER, "sip:" + su + ";user=TIA-P25-SU", "sip:rfss1@p25dr", "application", "x-tia-p25-issi",
				force.getContent().toString());
		registrar(3600);
		assertEquals(Response.OK, response(Request.REGISTER).getStatusCode());

		// a REGISTER for an SU the server holds no binding for is refused with an ISSI condition code
		send(Request.REGISTER, "sip:00002a00009999@p25dr;user=TIA-P25-SU", "sip:rfss1@p25dr", null, null, null);
		Response refused = response(Request.REGISTER);
		assertEquals(Response.NOT_FOUND, refused.getStatusCode());
		assertTrue(refused.toString(), refused.toString().contains("Warning: 399 "));
		deregister();
	}
}
