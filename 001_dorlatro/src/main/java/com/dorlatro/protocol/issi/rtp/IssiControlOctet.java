/*
 * Packs and unpacks the single control octet at the start of an ISSI packet. Bit 0x80 is the
 * signal flag, bit 0x40 is the compact flag, and the low six bits give a block count from 0 to 63.
 */
package com.dorlatro.protocol.issi.rtp;

/*
 * IssiControlOctet represented the first octet encoded in an ISSI
 * packet
 */
public class IssiControlOctet {
	private static final int PACKET_LEN = 1;

	private boolean signal; // bit 0x80
	private boolean compact; // bit 0x40
	private int blockCount; // Low 6 bits

	// Decode header from octets
	protected IssiControlOctet(byte[] rawBytes)
			throws IssiRtpException {
		this(rawBytes, 0);
	}
	
	protected IssiControlOctet(byte[] rawBytes, int offset)
			throws IssiRtpException {
		// Only one byte is needed at the offset.
		if (rawBytes.length - offset < PACKET_LEN) {
			throw new IssiRtpException(
					"Not enough bytes in buffer - is it an ISSI content octet?");
		}
		// Example: 0xC3 decodes as signal true, compact true and a block count of 3.
		this.signal = (rawBytes[offset] & 0x80) == 0x80;
		this.compact = (rawBytes[offset] & 0x40) == 0x40;
		this.blockCount = (rawBytes[offset] & 0x3F);
	}

	/**
	 * The default octet has the signal bit set, compact cleared and no blocks, so it encodes as
	 * 0x80.
	 */
	protected IssiControlOctet() {
		this.signal = true;
		this.compact = false;
		this.blockCount = 0;
	}
	
	protected int size() {
		return PACKET_LEN;
	}

	/*
	 * Returns the raw contents of the block
	 */
	public byte[] asBytes() {
		byte b;

		// The count is masked to six bits, so it cannot reach the flag bits. A count of 64 encodes
		// as 0.
		b = (byte) (blockCount & 0x3F);
		if (compact) b |= 0x40;
		if (signal) b |= 0x80;
		byte [] ba = new byte[size()];
		ba[0] = b;
		return ba;
	}

	public boolean isSignal() {
		return signal;
	}

	public void setSignal(boolean signal) {
		this.signal = signal;
	}

	public boolean isCompact() {
		return compact;
	}

	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	public int getBlockCount() {
		return blockCount;
	}

	/**
	 * The setter stores the value unmasked, and only asBytes limits it to six bits.
	 */
	protected void setBlockCount(int blockCount) {
		this.blockCount = blockCount;
	}	
}
