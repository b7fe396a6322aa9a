package com.dorlatro.protocol.issi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.issi.body.IssiBody;
import com.dorlatro.protocol.issi.rtp.IssiPacketType;
import com.dorlatro.protocol.issi.rtp.IssiRtpException;
import com.dorlatro.protocol.issi.rtp.IssiRtpPayload;
import com.dorlatro.protocol.issi.rtp.IssiUserAlias;
import com.dorlatro.protocol.issi.sip.message.IssiBodyContent;

import org.junit.Test;

/**
 * P5: P25 ISSI SIP bodies and ISSI RTP payloads are read and written.
 */
public class IssiTest {

	@Test
	public void sipBodyKeepsFieldsAndValues() {
		IssiBodyContent content = new IssiBodyContent();
		content.setContent("u-alias: Car:7\r\nc-d: 1\r\ng-mvendor: a:b\r\nbogus: 1\r\n");
		IssiBody body = content.getIssiBody();
		assertEquals("Car:7", body.getAttribute("u-als").getValue());
		assertEquals("a:b", body.getAttribute("g-mvendor").getValue());
		assertEquals(3, body.getAttributes().length);
		assertEquals("u-als:Car:7\r\n", ((String) content.getContent()).substring(0, 13));
		assertEquals("application/x-tia-p25-issi", content.getContentTypeHeader().getContentType() + "/"
				+ content.getContentTypeHeader().getContentSubType());
		assertEquals("required", content.getContentDispositionHeader().getHandling());
	}

	@Test
	public void rtpHeartbeatPayload() throws IssiRtpException {
		byte[] wire = { (byte) 0x81, (byte) 0x81, 0x00, 0x00, 0x04, 0x09, 0x00, 0x00, 0x0F };
		IssiRtpPayload payload = new IssiRtpPayload(wire);
		assertEquals(1, payload.getControlOctet().getBlockCount());
		assertEquals(IssiPacketType.HEARTBEAT, payload.getPacketType().getType());
		assertEquals(15, payload.getPacketType().getInterval());

		IssiPacketType packetType = new IssiPacketType();
		packetType.setType(IssiPacketType.HEARTBEAT);
		packetType.setServiceOptions(0);
		packetType.setTxSeqNo(0);
		packetType.setInterval(15);
		assertArrayEquals(wire, new IssiRtpPayload(packetType).asBytes());

		try {
			new IssiRtpPayload(new byte[] { (byte) 0x80 });
			fail("Payload without blocks accepted");
		} catch (IssiRtpException e) {
			// refused
		}
	}

	@Test
	public void rtpUserAliasWithNonAsciiCharacters() throws IssiRtpException {
		IssiPacketType packetType = new IssiPacketType();
		packetType.setType(IssiPacketType.PTT_TX_START);
		IssiRtpPayload payload = new IssiRtpPayload(packetType);
		payload.setUserAlias(new IssiUserAlias("Zo\u00eb 7"));
		assertEquals("Zo\u00eb 7", new IssiRtpPayload(payload.asBytes()).getUserAlias().getAlias());
	}
}
