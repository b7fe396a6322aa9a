package com.dorlatro.protocol.otar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorlatro.protocol.otar.kmm.OtarAlgorithmId;
import com.dorlatro.protocol.otar.kmm.OtarDelayedAcknowledgment;
import com.dorlatro.protocol.otar.kmm.OtarHello;
import com.dorlatro.protocol.otar.kmm.OtarKmm;
import com.dorlatro.protocol.otar.kmm.OtarKmmException;
import com.dorlatro.protocol.otar.kmm.OtarMessageId;
import com.dorlatro.protocol.otar.kmm.OtarRsi;
import com.dorlatro.protocol.otar.kmm.OtarStatusId;

import java.util.Arrays;

import org.junit.Test;

/**
 * P6: OTAR KMM messages are encoded, decoded, MAC protected and key wrapped.
 */
public class OtarKmmTest {

	private static byte[] key(final int seed) {
		final byte[] k = new byte[32];
		for (int i = 0; i < k.length; i++) {
			k[i] = (byte) (seed + i * 7);
		}
		return k;
	}

	private static OtarKmm hello() throws OtarKmmException {
		final OtarKmm kmm = new OtarKmm(OtarMessageId.HELLO, new OtarRsi(0x000123), new OtarRsi(OtarRsi.RSI_KMF));
		final OtarHello hello = new OtarHello();
		hello.setFlag(OtarHello.REKEY_REQUEST);
		kmm.setBody(hello.asBytes());
		kmm.setMessageNum(4711);
		kmm.setResponseKind(OtarKmm.RESPONSE_IMMEDIATE);
		return kmm;
	}

	@Test
	public void encodesDecodesAndAuthenticatesKmm() throws Exception {
		final OtarMessageAutheticator authenticator = new OtarMessageAutheticator(OtarAlgorithmId.AES, 0x0102, key(3));
		final byte[] bytes = authenticator.generateMac(hello()).asBytes();

		final OtarKmm decoded = new OtarKmm(bytes);
		assertEquals(OtarMessageId.HELLO, decoded.getMessageId());
		assertEquals(0x000123, decoded.getSourceRsi().getRsi());
		assertEquals(OtarRsi.RSI_KMF, decoded.getDestinationRsi().getRsi());
		assertEquals(4711, decoded.getMessageNum());
		assertEquals(OtarKmm.RESPONSE_IMMEDIATE, decoded.getResponseKind());
		assertEquals(OtarKmm.MAC_ENHANCED, decoded.getMacKind());
		assertEquals(OtarHello.REKEY_REQUEST, new OtarHello(decoded.getBody()).getFlag());
		assertEquals(13, decoded.getMac().length);
		assertArrayEquals(bytes, decoded.asBytes());
		assertTrue(authenticator.verifyMac(decoded));

		// a changed body no longer matches its MAC, nor does a MAC made with another TEK
		final byte[] tampered = Arrays.copyOf(bytes, bytes.length);
		tampered[12] ^= 0x01;
		assertFalse(authenticator.verifyMac(new OtarKmm(tampered)));
		final OtarMessageAutheticator other = new OtarMessageAutheticator(OtarAlgorithmId.AES, 0x0102, key(5));
		assertFalse(other.verifyMac(new OtarKmm(bytes)));
	}

	@Test
	public void encodesNewDelayedAcknowledgment() throws Exception {
		final byte[] bytes = new OtarDelayedAcknowledgment().asBytes();
		assertEquals(7, bytes.length);
		final OtarDelayedAcknowledgment decoded = new OtarDelayedAcknowledgment(bytes);
		assertEquals(1, decoded.getMessageStatusBlocks().length);
		assertEquals(OtarStatusId.UNKNOWN, decoded.getMessageStatusBlocks()[0].getStatus());
	}

	@Test
	public void refusesShortBuffersAndUnprotectedKmm() throws Exception {
		try {
			new OtarKmm(new byte[9]);
			fail("a 9 byte KMM was accepted");
		} catch (final OtarKmmException e) {
			// expected
		}
		try {
			new OtarHello(new byte[0]);
			fail("an empty Hello body was accepted");
		} catch (final OtarKmmException e) {
			// expected
		}
		try {
			new OtarMessageAutheticator(OtarAlgorithmId.AES, 1, key(1)).verifyMac(new OtarKmm(hello().asBytes()));
			fail("a KMM without a MAC was verified");
		} catch (final OtarException e) {
			// expected
		}
	}

	@Test
	public void wrapsAndUnwrapsKeys() throws Exception {
		final OtarKeyWrapper wrapper = new OtarKeyWrapper(key(9));
		final byte[] plain = key(42);
		final byte[] wrapped = wrapper.wrap(plain);
		assertFalse(Arrays.equals(plain, Arrays.copyOf(wrapped, plain.length)));
		assertArrayEquals(plain, wrapper.unwrap(wrapped));
		try {
			wrapper.unwrap(Arrays.copyOf(wrapped, wrapped.length - 1));
			fail("a truncated key block was unwrapped");
		} catch (final OtarException e) {
			// expected
		}
	}
}
