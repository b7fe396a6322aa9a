package com.dorlatro.protocol.otar;

import com.dorlatro.util.BitUtility;

import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Message Indicator generator.
 * 
 * The MI is held big endian, suitable for IV use; each call to next() clocks
 * the 64bit LFSR 64 times. getMiLfsr() returns the bytes reversed.
 * 
 */
public class OtarMessageIndicatorGenerator {
	private final static int MI_PAYLOAD_LEN = 9;
	private final static int MI_LEN = 8;
	private byte[] mi;

	/**
	 * Random starting MI, so separately created generators start at unrelated points.
	 */
	public OtarMessageIndicatorGenerator() {
		mi = new byte[MI_LEN];
		SecureRandom r = new SecureRandom();
		r.nextBytes(mi);
	}
	
	public OtarMessageIndicatorGenerator(final byte[] miPayload) {
		// Only the first 8 bytes are used. The 9th payload byte is ignored.
		if (miPayload == null || miPayload.length < MI_LEN) {
			throw new IllegalArgumentException("Unspecified message indicator");
		}
		
		mi = new byte[MI_LEN];
		System.arraycopy(miPayload, 0, mi, 0, MI_LEN);
	}

	public void next() {
		int i;
		
		// 64 clocks per call, one per MI bit. The feedback bit is computed from the six taps
		// before each shift and fed into byte 7.
		for (i = 0; i < MI_LEN * 8; ++i) {
			byte bit = (byte)(
					(mi[0] & 0x80) >> 7 ^
					(mi[0] & 0x20) >> 5 ^  
					(mi[2] & 0x20) >> 5 ^
					(mi[3] & 0x20) >> 5 ^
					(mi[4] & 0x04) >> 2 ^
					(mi[6] & 0x40) >> 6
					);

			BitUtility.netShiftLeft(mi, 1);					
			mi[7] += bit & 0x01;
		}
	}

	/**
	 * 
	 * @return MI BE (big endian)
	 */
	public byte[] getMi() {
		// A copy, so callers cannot change the generator state.
		return Arrays.copyOf(mi, MI_LEN);
	}

	/**
	 * Message Indicator payload: the 8 MI bytes followed by a zero byte
	 * 
	 * @return A 9-byte MI payload
	 */
	public byte[] getMiPayload() {
		// copyOf zero-fills, so byte 8 of the 9-byte payload is always 0.
		return Arrays.copyOf(mi, MI_PAYLOAD_LEN);
	}
	
	/**
	 * 
	 * @return MI LFSR (little endian)
	 */
	public byte[] getMiLfsr() {
		// Reverses byte order only. Bits within each byte keep their order.
		byte[] lfsr = new byte[mi.length];		
		
		for (int idx  = 0; idx < mi.length; ++idx)
			lfsr[idx] = mi[mi.length-1-idx];
		
		return lfsr;
	}
}
