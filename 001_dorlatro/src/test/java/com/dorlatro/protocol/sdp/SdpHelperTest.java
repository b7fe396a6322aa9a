package com.dorlatro.protocol.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.util.Properties;

import javax.sdp.MediaDescription;
import javax.sdp.SessionDescription;

import org.junit.Test;

/**
 * P3: the SDP helpers answer an offer from the RTP port pool, externalise
 * the answer for a NAT router and read the audio format of a description.
 */
public class SdpHelperTest {

	private static final String OFFER = "v=0\r\n"
			+ "o=peer 1 1 IN IP4 192.0.2.10\r\n"
			+ "s=-\r\n"
			+ "c=IN IP4 192.0.2.10\r\n"
			+ "t=0 0\r\n"
			+ "m=audio 30000 RTP/AVP 0 8 101 96\r\n"
			+ "a=rtpmap:0 PCMU/8000\r\n"
			+ "a=rtpmap:8 PCMA/8000\r\n"
			+ "a=rtpmap:101 telephone-event/8000\r\n"
			+ "a=fmtp:101 0-16\r\n"
			+ "a=rtpmap:96 opus/48000/2\r\n"
			+ "a=sendonly\r\n";

	private static MediaDescription audio(SessionDescription sd) throws Exception {
		return (MediaDescription) sd.getMediaDescriptions(false).get(0);
	}

	@Test
	public void answersFromPortPoolThroughNat() throws Exception {
		RtpSocketAddressAllocator allocator = new RtpSocketAddressAllocator(InetAddress.getByName("127.0.0.1"), 40000, 2);
		SessionDescriptionExternaliser nat = new SessionDescriptionExternaliser("127.0.0.1", 40000, "203.0.113.5", 50000);
		RtpSocketSdpHelper helper = new RtpSocketSdpHelper(nat, allocator);

		SessionDescription first = helper.getAnswerSessionDescription(helper.getSessionDescription(OFFER));
		MediaDescription md = audio(first);
		assertEquals(50000, md.getMedia().getMediaPort());
		assertEquals("[0, 101]", md.getMedia().getMediaFormats(false).toString());
		assertEquals("203.0.113.5", first.getConnection().getAddress());
		assertEquals("203.0.113.5", first.getOrigin().getAddress());
		assertEquals("recvonly", helper.getStreamDirection(md));
		assertTrue(helper.isAnswerForOfferSessionDescription(first, helper.getSessionDescription(OFFER)));

		SessionDescription second = helper.getAnswerSessionDescription(helper.getSessionDescription(OFFER));
		assertEquals(50002, audio(second).getMedia().getMediaPort());
		// Pool used up: the third answer disables the stream
		assertEquals(0, audio(helper.getAnswerSessionDescription(helper.getSessionDescription(OFFER))).getMedia().getMediaPort());

		// Releasing the first answer's (external) port frees internal port 40000
		helper.releaseMediaPorts(first);
		assertEquals(50000, audio(first).getMedia().getMediaPort());
		assertEquals(40000, allocator.acquireRtpSocketAddress().getPort());
		assertEquals(40002, nat.internalisePort(50002));
	}

	@Test
	public void readsAudioFormatAndEventTypes() throws Exception {
		BasicSdpHelper helper = new BasicSdpHelper();
		String sdp = OFFER.replace("m=audio 30000 RTP/AVP 0 8 101 96", "m=audio 30000 RTP/AVP 8 101")
				.replace("a=rtpmap:0 PCMU/8000", "a=rtpmap:0")
				.replace("a=fmtp:101 0-16", "a=fmtp:101\r\na=ptime:20");
		AudioMediaFormat amf = helper.getAudioMediaFormat(audio(helper.getSessionDescription(sdp)));
		assertEquals(AudioCodecType.G711A, amf.codecType);
		assertEquals(160, amf.bytesPerFrame);
		Properties p = new Properties();
		p.loadFromXML(new ByteArrayInputStream(amf.customProperties));
		assertEquals("101", p.getProperty("rtp.named.event.pt"));

		// The answer's codecs must be among the offer's
		SessionDescription offer = helper.getSessionDescription(OFFER);
		SessionDescription answer = helper.getSessionDescription(OFFER.replace("0 8 101 96", "9").replace("a=sendonly", "a=recvonly"));
		assertEquals(false, helper.isAnswerForOfferSessionDescription(answer, offer));
	}

	@Test
	public void sendRecvOfferTakesReceiveOnlyAnswer() throws Exception {
		BasicSdpHelper helper = new BasicSdpHelper();
		SessionDescription offer = helper.getSessionDescription(OFFER.replace("a=sendonly", "a=sendrecv"));
		SessionDescription answer = helper.getSessionDescription(OFFER.replace("a=sendonly", "a=recvonly"));
		assertTrue(helper.isAnswerForOfferSessionDescription(answer, offer));
	}
}
