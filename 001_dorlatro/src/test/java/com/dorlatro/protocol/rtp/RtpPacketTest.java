package com.dorlatro.protocol.rtp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.rtp.nio.RtpEventListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * P1: RTP packets are decoded and encoded, re-ordered by the packet broker's
 * jitter buffer, and RFC 4733 named events become one event per digit.
 */
public class RtpPacketTest {

	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	private static RtpPacket packet(int pt, int seqNo, long ts, int... payload) {
		RtpPacket p = new RtpPacket();
		p.setPayloadType(pt);
		p.setSequenceNumber(seqNo);
		p.setTimeStamp(ts);
		p.setSsrcIdentifier(0xCAFEBABEL);
		p.setPayload(bytes(payload));
		p.setPacketHeader(new RtpPacketHeader());
		return p;
	}

	@Test
	public void decodesWhatTheWireCarries() throws RtpException {
		byte[] wire = bytes(
				0xB1, 0x88, 0x12, 0x34,		// V=2 P X CC=1, M PT=8, seq
				0x00, 0x00, 0x01, 0x40,						// timestamp 320
				0xDE, 0xAD, 0xBE, 0xEF,	// SSRC
				0x01, 0x02, 0x03, 0x04,						// CSRC (skipped)
				0x10, 0x00, 0x00, 0x01, 0x55, 0x66, 0x77, 0x88,	// extension 0x1000, 1 word
				0x0A, 0x0B, 0x0C, 0x00, 0x00, 0x02);		// payload + 2 padding bytes
		RtpPacket p = new RtpPacket(wire);
		assertTrue(p.isMark());
		assertEquals(8, p.getPayloadType());
		assertEquals(0x1234, p.getSequenceNumber());
		assertEquals(320, p.getTimeStamp());
		assertEquals(0xDEADBEEFL, p.getSsrcIdentifier());
		assertEquals(0x1000, p.getExtensionId());
		assertEquals(1, p.getExtensionLength());
		assertArrayEquals(new byte[] { 0x0A, 0x0B, 0x0C, 0x00 }, p.getPayload());

		// Encoding drops CSRC and padding; decoding the result gives the same fields
		RtpPacket q = new RtpPacket(p.asBytes());
		assertEquals(p.getSequenceNumber(), q.getSequenceNumber());
		assertArrayEquals(p.getExtension(), q.getExtension());
		assertArrayEquals(p.getPayload(), q.getPayload());

		wire[0] = (byte) 0x40;	// version 1
		try {
			new RtpPacket(wire);
			fail("RTP version 1 accepted");
		} catch (RtpException e) {
			// refused
		}
	}

	@Test
	public void brokerReordersAndDetectsOneEventPerDigit() throws RtpException {
		RtpPacketBroker broker = new RtpPacketBroker();
		broker.setRtpJitterBufferSize(2);
		broker.setRtpNamedEventPt(101);
		final List<Integer> seqNos = new ArrayList<Integer>();
		final StringBuilder digits = new StringBuilder();
		broker.subscribe(new RtpPacketListener() {
			public void handleRtpPacket(RtpPacket rtpPacket) {
				seqNos.add(rtpPacket == null ? -1 : rtpPacket.getSequenceNumber());
			}
		});
		broker.subscribe(new RtpEventListener() {
			public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList) {
				for (RtpNamedEvent e : rtpEventList) {
					digits.append(e.isDtmfDigit() ? e.getDtmfDigit() : e.getSelcalChar());
				}
			}

			public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList) {
			}
		});

		// Audio 10, 12, 11, 14 (13 lost); then digit '5' with three end packets
		// and digit '#' whose end packets were all lost, completed by selcal 'A'
		int[] order = { 10, 12, 11, 14 };
		for (int s : order) {
			broker.accept(packet(0, s, s * 160L, s));
			broker.publish();
		}
		broker.accept(packet(101, 15, 3000, 5, 0x0A, 0x00, 0xA0));
		broker.accept(packet(101, 16, 3000, 5, 0x8A, 0x03, 0x20));
		broker.accept(packet(101, 17, 3000, 5, 0x8A, 0x03, 0x20));
		broker.accept(packet(101, 18, 3000, 5, 0x8A, 0x03, 0x20));
		broker.accept(packet(101, 19, 4000, 11, 0x0A, 0x00, 0xA0));
		broker.accept(packet(101, 20, 5000, 0xCA, 0x8A, 0x01, 0x40));
		broker.publish(true);

		assertEquals("[10, 11, 12, -1, 14]", seqNos.toString());
		assertEquals(1, broker.getMissingPacketCnt());
		assertEquals("5#A", digits.toString());

		RtpNamedEventDetector detector = new RtpNamedEventDetector();
		try {
			detector.processEvent(packet(101, 1, 0, 5, 0x0A));
			fail("Short named event accepted");
		} catch (RtpException e) {
			assertEquals(0, detector.getEventSeqNo());
		}
	}

	@Test
	public void brokerGoesOnAfterLossBurstLongerThanItsBuffer() throws RtpException {
		RtpPacketBroker broker = new RtpPacketBroker();
		final List<Integer> seqNos = new ArrayList<Integer>();
		broker.subscribe(new RtpPacketListener() {
			public void handleRtpPacket(RtpPacket rtpPacket) {
				seqNos.add(rtpPacket == null ? -1 : rtpPacket.getSequenceNumber());
			}
		});

		// 2000 packets (40 s of 20 ms audio) lost between 21 and 2021
		for (int s : new int[] { 20, 21, 2021, 2022 }) {
			broker.accept(packet(0, s, s * 160L, s));
		}
		broker.publish(true);
		assertEquals("[20, 21, 2021, 2022]", seqNos.toString());
	}
}
