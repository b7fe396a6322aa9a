package com.dorlatro.appliance.sipms.fsm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.sip.SipUserRegistrationUA;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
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
import javax.sip.header.AuthorizationHeader;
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
 * A3: the SIP media server's user agents against a SIP peer the test plays on the test host. The
 * tests start behind the licence check: they build what ActivateSipmsAction builds once the licence
 * is valid (session topic sender, RTP allocator, SDP and SIP helpers, SIP stack, SUA/RUA contexts)
 * and hand the stack's events and the RTP/REGISTER timer ticks to the ACTIVE state's actions.
 */
public class SipMediaServerSessionTest extends SipMediaServerTestBase {

	private static final String TOPIC = "sipmsTestSessionTopic";
	private static final int SIP_PORT = 5060, PEER_PORT = 5070, RTP_PORT_BASE = 7000;

	private SipPeer peer;

	@Before
	public void setUp() throws Exception {
		activate(TOPIC, SIP_PORT, RTP_PORT_BASE);
		peer = new SipPeer(host);
	}

	@After
	public void tearDown() {
		if (peer != null) {
			peer.stop();
		}
	}

	/** The test's SIP peer: a JAIN-SIP stack on the test host whose events are queued. */
	private static class SipPeer implements SipListener {
		final String host;
		final SipStack stack;
		final SipProvider provider;
		final MessageFactory messages;
		final HeaderFactory headers;
		final AddressFactory addresses;
		final BlockingQueue<EventObject> events = new LinkedBlockingQueue<EventObject>();

		SipPeer(String host) throws Exception {
			this.host = host;
			stack = newStack("Peer");
			provider = stack.createSipProvider(stack.createListeningPoint(host, PEER_PORT, ListeningPoint.UDP));
			provider.addSipListener(this);
			messages = SipFactory.getInstance().createMessageFactory();
			headers = SipFactory.getInstance().createHeaderFactory();
			addresses = SipFactory.getInstance().createAddressFactory();
		}

		void stop() {
			stack.stop();
		}

		/** Sends an INVITE to a service user of the media server, with a body of the given type. */
		ClientTransaction invite(String service, String type, String subType, String body) throws Exception {
			javax.sip.address.SipURI to = addresses.createSipURI(service, host + ":" + SIP_PORT);
			Request r = messages.createRequest(to, Request.INVITE, provider.getNewCallId(),
					headers.createCSeqHeader(1L, Request.INVITE),
					headers.createFromHeader(addresses.createAddress("sip:alice@" + host + ":" + PEER_PORT), "a1"),
					headers.createToHeader(addresses.createAddress(to), null), viaList(), headers.createMaxForwardsHeader(70),
					headers.createContentTypeHeader(type, subType), body);
			r.addHeader(headers.createContactHeader(addresses.createAddress("sip:alice@" + host + ":" + PEER_PORT)));
			ClientTransaction ct = provider.getNewClientTransaction(r);
			ct.sendRequest();
			return ct;
		}

		List<ViaHeader> viaList() throws Exception {
			List<ViaHeader> via = new ArrayList<ViaHeader>();
			via.add(headers.createViaHeader(host, PEER_PORT, "udp", null));
			return via;
		}

		/** Waits for the final response to a request method, skipping provisional responses and other events. */
		Response finalResponse(String method) throws Exception {
			long end = System.currentTimeMillis() + 5000;
			EventObject e;
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (e instanceof ResponseEvent) {
					Response r = ((ResponseEvent) e).getResponse();
					if (r.getStatusCode() >= 200 && method.equals(((CSeqHeader) r.getHeader(CSeqHeader.NAME)).getMethod())) {
						return r;
					}
				}
			}
			throw new AssertionError("No final response to " + method);
		}

		/** Waits for the next request, answering nothing. */
		RequestEvent request() throws Exception {
			long end = System.currentTimeMillis() + 5000;
			EventObject e;
			while ((e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
				if (e instanceof RequestEvent) {
					return (RequestEvent) e;
				}
			}
			throw new AssertionError("No request");
		}

		void bye(Dialog dialog) throws Exception {
			dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
		}

		public void processRequest(RequestEvent e) { events.add(e); }
		public void processResponse(ResponseEvent e) { events.add(e); }
		public void processTimeout(TimeoutEvent e) { events.add(e); }
		public void processIOException(IOExceptionEvent e) { }
		public void processTransactionTerminated(TransactionTerminatedEvent e) { }
		public void processDialogTerminated(DialogTerminatedEvent e) { }
	}

	private String sdpOffer(int port, String label) {
		return "v=0\r\no=alice 1 1 IN IP4 " + host + "\r\ns=-\r\nc=IN IP4 " + host + "\r\nt=0 0\r\n"
				+ "m=audio " + port + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=sendonly\r\n"
				+ (label != null ? "a=label:" + label + "\r\n" : "");
	}

	/** INVITE / 200 / ACK, n RTP packets 20 ms apart to the answered port, BYE / 200. */
	private void call(String service, String type, String subType, String body, DatagramSocket rtp, int n) throws Exception {
		ClientTransaction ct = peer.invite(service, type, subType, body);
		Response ok = peer.finalResponse(Request.INVITE);
		assertEquals(Response.OK, ok.getStatusCode());
		Dialog dialog = ct.getDialog();
		dialog.sendAck(dialog.createAck(1L));
		Matcher m = Pattern.compile("m=audio (\\d+) ").matcher(new String(ok.getRawContent(), "US-ASCII"));
		assertTrue(m.find());
		InetSocketAddress to = new InetSocketAddress(host, Integer.parseInt(m.group(1)));
		for (int i = 0; i < n; i++) {
			RtpPacket p = new RtpPacket();
			p.setPayloadType(0);
			p.setSsrcIdentifier(0x5678);
			p.setPayload(new byte[160]);
			p.setSequenceNumber(100 + i);
			p.setTimeStamp(160L * i);
			byte[] b = p.asBytes();
			rtp.send(new DatagramPacket(b, b.length, to));
			Thread.sleep(20);
			tick(SipMediaServerFsm.RTP_EVENT_ID);
		}
		Thread.sleep(200);
		tick(SipMediaServerFsm.RTP_EVENT_ID);
		peer.bye(dialog);
		assertEquals(Response.OK, peer.finalResponse(Request.BYE).getStatusCode());
	}

	/** The message types of one session, runs of a type shown once. */
	private static String types(List<IpcMessage> msgs, String sessionId) {
		StringBuilder sb = new StringBuilder();
		String previous = null;
		for (IpcMessage m : msgs) {
			String id = (m instanceof SessionIpcMessage) ? ((SessionIpcMessage) m).sessionId : ((MediaIpcMessage) m).sessionId;
			String t = (m instanceof SessionIpcMessage) ? ((SessionIpcMessage) m).messageType.name()
					: ((MediaIpcMessage) m).messageType.name();
			if (id.equals(sessionId) && !t.equals(previous)) {
				sb.append(sb.length() == 0 ? "" : " ").append(t);
				previous = t;
			}
		}
		return sb.toString();
	}

	private static String addresses(SessionMetaData smd) {
		List<String> a = new ArrayList<String>();
		smd.getParticipants().forEach(p -> a.add(p.getAddress()));
		return a.toString();
	}

	private static SessionMetaData end(List<IpcMessage> msgs, String sessionId) throws Exception {
		for (IpcMessage m : msgs) {
			if (m instanceof SessionIpcMessage && ((SessionIpcMessage) m).messageType == SessionIpcMessageType.END
					&& ((SessionIpcMessage) m).sessionId.equals(sessionId)) {
				return SessionMetaDataXmlUtility.fromXmlBytes(((SessionIpcMessage) m).messagePayload);
			}
		}
		throw new AssertionError("No END of " + sessionId);
	}

	// A3: a plain SIP recording call becomes one session with an audio stream
	@Test(timeout = 30000)
	public void testSipRecordingCall() throws Exception {
		try (DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(host, 0))) {
			call("recorder.sip", "application", "sdp", sdpOffer(rtp.getLocalPort(), null), rtp, 10);
		}
		List<IpcMessage> msgs = runUntilDone();
		String sessionId = ((SessionIpcMessage) msgs.get(0)).sessionId;
		String types = types(msgs, sessionId);
		// the audio stream, and a data stream for the call's events (INFO/DTMF)
		assertTrue(types, types.matches("ANNOUNCEMENT START AUDIO_STREAM_START DATA_STREAM_START( AUDIO_GAP)? AUDIO_SEGMENT( AUDIO_GAP)? STREAM_END END"));
		assertEquals(10, segments(msgs));
		SessionMetaData smd = end(msgs, sessionId);
		assertNotNull(smd.getEndDateTime());
		assertEquals("[sip:alice@" + host + ":" + PEER_PORT + ", sip:recorder.sip@" + host + ":" + SIP_PORT + "]", addresses(smd));
	}

	// A3: with all licensed sessions in use a new call is refused busy and reported as such
	@Test(timeout = 30000)
	public void testAllBusyCallIsRefused() throws Exception {
		ctx.maxSessions = 0;
		peer.invite("recorder.sip", "application", "sdp", sdpOffer(9, null));
		assertEquals(Response.BUSY_HERE, peer.finalResponse(Request.INVITE).getStatusCode());
		List<IpcMessage> msgs = new ArrayList<IpcMessage>();
		for (int i = 0; i < 20 && msgs.size() < 2; i++) {
			msgs.addAll(receiver.poll(100));
		}
		String sessionId = ((SessionIpcMessage) msgs.get(0)).sessionId;
		assertEquals("ANNOUNCEMENT END", types(msgs, sessionId));
		assertEquals(SessionEndReason.ALL_BUSY, end(msgs, sessionId).getEndReason());
		assertTrue(ctx.suaMap.isEmpty());
	}

	// A3: a SIPREC call (SDP + RFC 7865 metadata) becomes the recorded communication session
	@Test(timeout = 30000)
	public void testSiprecCall() throws Exception {
		String cs = "hVpd7YQgRW2nD22h7q60JQ==";
		String metadata = "<?xml version='1.0' encoding='UTF-8'?>\r\n<recording xmlns='urn:ietf:params:xml:ns:recording:1'>"
				+ "<datamode>complete</datamode>"
				+ "<session session_id='" + cs + "'><start-time>2024-01-01T10:00:00Z</start-time></session>"
				+ "<participant participant_id='srfBElmCRp2QB23b7Mpk0w=='><nameID aor='sip:bob@biloxi.com'/></participant>"
				+ "<participant participant_id='zSfPoSvdSDCmU3A3TRDxAw=='><nameID aor='sip:carol@atlanta.com'/></participant>"
				+ "<stream stream_id='UAAMm5GRQKSCMVvLyl4rFw==' session_id='" + cs + "'><label>1</label></stream>"
				+ "<participantsessionassoc participant_id='srfBElmCRp2QB23b7Mpk0w==' session_id='" + cs + "'/>"
				+ "<participantsessionassoc participant_id='zSfPoSvdSDCmU3A3TRDxAw==' session_id='" + cs + "'/>"
				+ "<participantstreamassoc participant_id='srfBElmCRp2QB23b7Mpk0w=='><send>UAAMm5GRQKSCMVvLyl4rFw==</send></participantstreamassoc>"
				+ "<participantstreamassoc participant_id='zSfPoSvdSDCmU3A3TRDxAw=='><recv>UAAMm5GRQKSCMVvLyl4rFw==</recv></participantstreamassoc>"
				+ "</recording>\r\n";
		try (DatagramSocket rtp = new DatagramSocket(new InetSocketAddress(host, 0))) {
			String body = "--b1\r\nContent-Type: application/sdp\r\n\r\n" + sdpOffer(rtp.getLocalPort(), "1")
					+ "--b1\r\nContent-Type: application/rs-metadata\r\nContent-Disposition: recording-session\r\n\r\n"
					+ metadata + "--b1--\r\n";
			call("recorder.siprec", "multipart", "mixed;boundary=b1", body, rtp, 10);
		}
		List<IpcMessage> msgs = runUntilDone();
		String sessionId = ((SessionIpcMessage) msgs.get(0)).sessionId;
		String types = types(msgs, sessionId);
		assertTrue(types, types.matches("ANNOUNCEMENT START AUDIO_STREAM_START( AUDIO_GAP)? AUDIO_SEGMENT( AUDIO_GAP)? STREAM_END END"));
		assertEquals(10, segments(msgs));
		SessionMetaData smd = end(msgs, sessionId);
		assertEquals("[sip:bob@biloxi.com, sip:carol@atlanta.com]", addresses(smd));
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))));
	}

	/** The registrar's answer: 401 with a digest challenge unless the request's digest is right. */
	private int registrar(RequestEvent e, int expires) throws Exception {
		Request r = e.getRequest();
		assertEquals(Request.REGISTER, r.getMethod());
		AuthorizationHeader a = (AuthorizationHeader) r.getHeader(AuthorizationHeader.NAME);
		Response resp;
		if (a == null || !a.getResponse().equals(md5(md5("bob:test:secret") + ":n1:" + md5("REGISTER:" + a.getURI())))) {
			resp = peer.messages.createResponse(Response.UNAUTHORIZED, r);
			resp.addHeader(peer.headers.createWWWAuthenticateHeader("Digest realm=\"test\", nonce=\"n1\", algorithm=MD5"));
		} else {
			resp = peer.messages.createResponse(Response.OK, r);
			ContactHeader contact = (ContactHeader) r.getHeader(ContactHeader.NAME).clone();
			contact.setExpires(Math.min(expires, ((ExpiresHeader) r.getHeader(ExpiresHeader.NAME)).getExpires()));
			resp.addHeader(contact);
		}
		peer.provider.sendResponse(resp);
		return resp.getStatusCode();
	}

	// A3: a SIP user registration UA registers with digest credentials, refreshes, and deregisters
	@Test(timeout = 30000)
	public void testSipUserRegistration() throws Exception {
		SipAoRBinding b = new SipAoRBinding(host + ":" + PEER_PORT, "Bob", "bob@" + host, "bob@" + host + ":" + SIP_PORT,
				SipAoRBindingType.RFC_SIP_USER, 3600, "bob", "secret");
		SipRegistrationUA rua = new SipUserRegistrationUA(ctx.ruaContext, b);
		ctx.ruaMap.put(rua.getCallId(), rua);
		ctx.ruaIdList.add(rua.getCallId());
		ctx.sipHelper.addCredentials(b);
		ctx.ruaIdRegisterList.addAll(ctx.ruaIdList);

		tick(SipMediaServerFsm.REGISTER_EVENT_ID);
		assertEquals(Response.UNAUTHORIZED, registrar(peer.request(), 2));
		assertEquals(Response.OK, registrar(peer.request(), 2));
		// the binding lasts 2 s: refreshed after half of it
		Thread.sleep(1100);
		tick(SipMediaServerFsm.REGISTER_EVENT_ID);
		RequestEvent refresh = peer.request();
		assertEquals(3600, ((ExpiresHeader) refresh.getRequest().getHeader(ExpiresHeader.NAME)).getExpires());
		assertEquals(Response.UNAUTHORIZED, registrar(refresh, 2));
		assertEquals(Response.OK, registrar(peer.request(), 2));

		// deregistration as the server's shutdown does it, once the UA has taken the 200
		Thread.sleep(300);
		synchronized (ctx.sipListener) {
			new EndAllRegisterSessionsAction(ctx).execute();
		}
		RequestEvent remove = peer.request();
		assertEquals(0, ((ExpiresHeader) remove.getRequest().getHeader(ExpiresHeader.NAME)).getExpires());
		registrar(remove, 0);
		RequestEvent remove2 = peer.request();
		assertEquals(Response.OK, registrar(remove2, 0));
		long end = System.currentTimeMillis() + 5000;
		while (!ctx.ruaMap.isEmpty() && System.currentTimeMillis() < end) {
			tick(SipMediaServerFsm.REGISTER_EVENT_ID);
			Thread.sleep(100);
		}
		assertTrue(ctx.ruaMap.isEmpty());
	}
}
