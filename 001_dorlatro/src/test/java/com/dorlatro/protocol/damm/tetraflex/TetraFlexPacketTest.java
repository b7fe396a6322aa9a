package com.dorlatro.protocol.damm.tetraflex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.hdap.hstrp.HstrpHeartbeatTimer;
import com.dorlatro.protocol.hdap.hstrp.HstrpHeartbeatTimerListener;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * P9: TetraFlex log API packets (little endian) are decoded; the HSTRP
 * heartbeat timer ticks its listeners.
 */
public class TetraFlexPacketTest {

	/** TSI, number and description of one party (88 bytes). */
	private static void party(ByteBuffer bb, int mcc, int mnc, long ssi, String number, String description) {
		bb.putShort((short) mcc).putShort((short) mnc).putInt((int) ssi);
		byte[] digits = new byte[15];
		System.arraycopy(number.getBytes(StandardCharsets.US_ASCII), 0, digits, 0, number.length());
		bb.put((byte) number.length()).put(digits);
		byte[] descr = new byte[64];
		System.arraycopy(description.getBytes(StandardCharsets.UTF_8), 0, descr, 0, description.length());
		bb.put(descr);
	}

	private static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	@Test
	public void decodesCallPackets() throws TetraFlexException {
		ByteBuffer simplex = buffer(184);
		simplex.putInt(0x01020304).put(new byte[] { 1, 30, 2, 0 });
		party(simplex, 238, 1, 1001, "1001", "Dispatcher");
		party(simplex, 0, 0, 0xFFFFFF, "", "Patrol 7");
		TetraFlexSimplexCallPacket s = new TetraFlexSimplexCallPacket(simplex.array());
		assertEquals(0x01020304, s.getCallId());
		assertEquals(TetraFlexCallAction.NEW_CALL_SETUP, s.getCallAction());
		assertEquals(30, s.getTimeOut());
		assertEquals(238, s.getATsi().getMcc());
		assertEquals(1001, s.getATsi().getSsi());
		assertEquals("1001", s.getANumber().getNumber());
		assertEquals("Dispatcher", s.getADescription());
		assertEquals(0xFFFFFF, s.getBTsi().getSsi());
		assertEquals("Patrol 7", s.getBDescription());

		ByteBuffer ptt = buffer(96);
		ptt.putInt(77).put(new byte[] { 3, 0, 0, 0 });
		party(ptt, 238, 1, 2002, "*2002", "Unit 2");
		TetraFlexGroupCallPttPacket g = new TetraFlexGroupCallPttPacket(ptt.array());
		assertEquals(77, g.getCallId());
		assertEquals(3, g.getPttPriority());
		assertEquals(2002, g.getTalkingParty().getTsi().getSsi());
		assertEquals("*2002", g.getTalkingParty().getNumber().getNumber());
		assertEquals("Unit 2", g.getTalkingParty().getDescription());

		simplex.put(4, (byte) 9);
		try {
			new TetraFlexSimplexCallPacket(simplex.array());
			fail("Unknown call action accepted");
		} catch (TetraFlexException e) {
			// refused
		}
		ptt.put(15, (byte) 1);	// SSI above 24 bits
		try {
			new TetraFlexGroupCallPttPacket(ptt.array());
			fail("SSI above 24 bits accepted");
		} catch (TetraFlexException e) {
			// refused
		}
	}

	@Test
	public void heartbeatTimerTicksListener() throws InterruptedException {
		final CountDownLatch ticks = new CountDownLatch(1);
		HstrpHeartbeatTimerListener l = new HstrpHeartbeatTimerListener() {
			public void hstrpHeartbeatTick() {
				ticks.countDown();
			}
		};
		HstrpHeartbeatTimer.getInstance().addListener(l);
		try {
			assertTrue(ticks.await(7, TimeUnit.SECONDS));
		} finally {
			HstrpHeartbeatTimer.getInstance().removeListener(l);
		}
	}
}
