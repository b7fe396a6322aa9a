/*
 * Holds the fields of a 20-octet half rate header word and converts between them and their wire
 * form. The byte-array constructors decode from an offset, and asBytes writes the fields back in
 * the same order: message indicator, algorithm, key, a 48-bit subscriber group id, and a final
 * 16-bit word packing time slot, time offset and mfId. A zero group id on the wire is held as
 * null, and a null id is written as zero, so the two map onto each other. The no-argument
 * constructor starts with every field zeroed.
 */
package com.dorlatro.protocol.issi.rtp;

import com.dorlatro.protocol.issi.IssiSubscriberGroupId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class IssiHalfRateHeaderWord extends IssiBlock {
	/** Length of the HR header's message indicator */
	public static final int MSG_INDICATOR_LEN = 9;

	/**
	 * 9 + 1 + 2 + 6 + 2 = 20 octets: indicator, algorithm, key, group id and the packed word.
	 */
	private static final int PACKET_LEN = 20;
	
	private byte[] messageIndicator;
	private int algId;
	private int keyId;
	private IssiSubscriberGroupId sgid;
	private int macPttTimeSlot;	// 4-bit value, 0..15
	private int macPttTimeOffset;
	private int mfId;

	protected IssiHalfRateHeaderWord(byte[] bytes) throws IssiRtpException {
		this(bytes, 0);
	}
	
	protected IssiHalfRateHeaderWord(byte[] bytes, int offset) throws IssiRtpException
	{
		if (bytes.length - offset < PACKET_LEN)
			throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		buffer.reset();
		buffer.skip(offset);
		
		messageIndicator = new byte[MSG_INDICATOR_LEN];
		try {
			buffer.read(messageIndicator);
		} catch (IOException ioe) {
			// Should never occur with ByteArrayInputStream
		}
		algId = buffer.read() & 0xFF;
		keyId = (((int) buffer.read() & 0xFF) << 8) + ((int) buffer.read() & 0xFF);
		// Reads six octets as a big-endian 48-bit value; no masking is needed because each read
		// returns 0-255 once the length check has passed.
		long l = (((long) buffer.read()) << 40) + (((long) buffer.read()) << 32)
				+ (((long) buffer.read()) << 24) + (((long) buffer.read()) << 16)
				+ (((long) buffer.read()) << 8) + buffer.read();
		sgid = (l == 0 ? null : new IssiSubscriberGroupId(l));
		int b = buffer.read();
		// The last two octets form one 16-bit word with slot in bits 15-12, offset in bits 11-9,
		// mfId in bits 8-1 and bit 0 unused. For octets 0xA5, 0x3C this gives slot 10, offset 2
		// and mfId 128 + 30 = 158.
		macPttTimeSlot = (b & 0xF0) >> 4;
		macPttTimeOffset = (b & 0x0E) >> 1;
		mfId = ((b & 0x01) << 7) + ((buffer.read() & 0xFE) >> 1);
	}
	
	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#size()
	 */
	protected int size() {
		return PACKET_LEN;
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#asBytes()
	 */
	protected byte[] asBytes() throws IssiRtpException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(size());
		try {
			buffer.write(messageIndicator);
		} catch (IOException ioe) {
			// Should never occur with ByteArrayOutputStream
		}
		buffer.write(algId & 0xFF);
		buffer.write((keyId >> 8) & 0xFF);
		buffer.write(keyId & 0xFF);
		// A null group id encodes as six zero octets, matching the decode rule that turns zero
		// into null.
		long l = (sgid == null ? 0 : sgid.getId());
		int b = (int) ((l >> 40) & 0xFF);
		buffer.write(b);
		b = (int) ((l >> 32) & 0xFF);
		buffer.write(b);
		b = (int) ((l >> 24) & 0xFF);
		buffer.write(b);
		b = (int) ((l >> 16) & 0xFF);
		buffer.write(b);
		b = (int) ((l >> 8) & 0xFF);
		buffer.write(b);
		b = (int) (l & 0xFF);
		buffer.write(b);
		// Packs the word that decoding splits: slot 10, offset 2 and mfId 158 give 0xA000 + 0x400
		// + 0x13C = 0xA53C, written as 0xA5, 0x3C. Values from the setters are masked here, not
		// when they are set.
		b = (macPttTimeSlot & 0x0F) << 12;
		b += (macPttTimeOffset & 0x07) << 9;
		b += (mfId & 0xFF) << 1;
		buffer.write((b >> 8) & 0xFF);
		buffer.write(b & 0xFF);
		return buffer.toByteArray();
	}

    /**
     * Create a new ISSI half rate header word.
     */
    public IssiHalfRateHeaderWord() {
        super(new IssiBlockHeader(33, PACKET_LEN));
        messageIndicator = new byte[MSG_INDICATOR_LEN];
        Arrays.fill(messageIndicator, (byte) 0);
        algId = 0;
        keyId = 0;
        sgid = null;
        macPttTimeSlot = 0;
        macPttTimeOffset = 0;
        mfId = 0;
    }
    
	/**
	 * Returns the internal array, so writes to it change the encoded block.
	 */
	public byte[] getMessageIndicator() {
		return messageIndicator;
	}

	public void setMessageIndicator(byte[] messageIndicator) {
		if (messageIndicator == null || messageIndicator.length < MSG_INDICATOR_LEN)
			throw new IllegalArgumentException("Unspecified message indicators");
		// Copies only the first nine octets into the existing array, and any extra input octets
		// are ignored.
		System.arraycopy(messageIndicator, 0, this.messageIndicator, 0, MSG_INDICATOR_LEN);
	}

	public int getAlgId() {
		return algId;
	}

	public void setAlgId(int algId) {
		this.algId = algId;
	}

	public int getKeyId() {
		return keyId;
	}

	public void setKeyId(int keyId) {
		this.keyId = keyId;
	}

	public IssiSubscriberGroupId getSgid() {
		return sgid;
	}

	public void setSgid(IssiSubscriberGroupId sgid) {
		this.sgid = sgid;
	}

	public int getMacPttTimeSlot() {
		return macPttTimeSlot;
	}

	public void setMacPttTimeSlot(int macPttTimeSlot) {
		this.macPttTimeSlot = macPttTimeSlot;
	}

	public int getMacPttTimeOffset() {
		return macPttTimeOffset;
	}

	public void setMacPttTimeOffset(int macPttTimeOffset) {
		this.macPttTimeOffset = macPttTimeOffset;
	}

	public int getMfId() {
		return mfId;
	}

	public void setMfId(int mfId) {
		this.mfId = mfId;
	}
}
