/*
 * Holds the fields of an 18-octet full rate header word and converts between them and their wire
 * form. The byte-array constructors decode from an offset, and asBytes writes the same fields back
 * in the same order. A decoded block re-encodes to its input except for the low four bits of the
 * last octet, which decoding drops and encoding writes as zero. The no-argument constructor zeroes
 * every field except bundling, which it sets to 1, ready for the setters.
 */
package com.dorlatro.protocol.issi.rtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class IssiFullRateHeaderWord extends IssiBlock {
	/** Length of the FR header's message indicator */
	public static final int MSG_INDICATOR_LEN = 9;

	/**
	 * The 18 octets are 9 message indicator octets, then algorithm 1, key 2, mfId 1, group 2,
	 * network 2 and one flags octet (9+1+2+1+2+2+1).
	 */
	private static final int PACKET_LEN = 18;
	
	private byte[] messageIndicator;
	private int algId;
	private int keyId;
	private int mfId;
	private int groupId;
	private int networkId;
	private int superframeCounter;
	private int voiceBlockBundling;

	protected IssiFullRateHeaderWord(byte[] bytes) throws IssiRtpException {
		this(bytes, 0);
	}
	
	protected IssiFullRateHeaderWord(byte[] bytes, int offset) throws IssiRtpException
	{
		// The whole block is length-checked up front, so none of the single-octet reads below can
		// run past the array and return -1.
		if (bytes.length - offset < PACKET_LEN)
			throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		// A new stream's mark is at position 0, so reset leaves it at the start and skip then
		// moves it to the block's offset.
		buffer.reset();
		buffer.skip(offset);
		
		messageIndicator = new byte[MSG_INDICATOR_LEN];
		try {
			buffer.read(messageIndicator);
		} catch (IOException ioe) {
			// Should never occur with ByteArrayInputStream
		}
		algId = buffer.read() & 0xFF;
		// Two-octet fields are big-endian: octets 0x01, 0x2C give keyId 300.
		keyId = ((((int) buffer.read()) & 0xFF) << 8) + (((int) buffer.read()) & 0xFF);
		mfId = buffer.read() & 0xFF;
		groupId = ((((int) buffer.read()) & 0xFF) << 8) + (((int) buffer.read()) & 0xFF);
		networkId = ((((int) buffer.read()) & 0xFF) << 8) + (((int) buffer.read()) & 0xFF);
		int b = buffer.read();
		// Flags octet 0x9F gives superframeCounter 2 from bits 7-6 and voiceBlockBundling 1 from
		// bits 5-4, and bits 3-0 are dropped.
		superframeCounter = (b & 0xC0) >> 6;
		voiceBlockBundling = (b & 0x30) >> 4;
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
		// Setters store values unmasked, so only the low bits each field has room for are written:
		// keyId 0x12345 becomes octets 0x23, 0x45.
		buffer.write(algId & 0xFF);
		buffer.write((keyId >> 8) & 0xFF);
		buffer.write(keyId & 0xFF);
		buffer.write(mfId & 0xFF);
		buffer.write((groupId >> 8) & 0xFF);
		buffer.write(groupId & 0xFF);
		buffer.write((networkId >> 8) & 0xFF);
		buffer.write(networkId & 0xFF);
		// Rebuilds the flags octet with its low nibble zero, so counter 2 and bundling 1 give
		// 0x90.
		int value = (superframeCounter & 0x3) << 6;
		value += (voiceBlockBundling & 0x3) << 4;
		buffer.write(value);
		return buffer.toByteArray();
	}

    /**
     * Create a new ISSI full rate header word.
     */
    public IssiFullRateHeaderWord() {
        super(new IssiBlockHeader(
        			5, PACKET_LEN));
        messageIndicator = new byte[MSG_INDICATOR_LEN];
        Arrays.fill(messageIndicator, (byte) 0);
        algId = 0;
        keyId = 0;
        mfId = 0;
        groupId = 0;
        networkId = 0;
        superframeCounter = 0;
        voiceBlockBundling = 1;
    }
    
	/**
	 * Returns the internal array, so writes to it change what asBytes emits.
	 */
	public byte[] getMessageIndicator() {
		return messageIndicator;
	}

	public void setMessageIndicator(byte[] messageIndicator) {
		// Longer arrays are accepted, and only their first nine octets are copied into the
		// existing array.
		if (messageIndicator == null || messageIndicator.length < MSG_INDICATOR_LEN)
			throw new IllegalArgumentException("Unspecified message indicators");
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

	public int getMfId() {
		return mfId;
	}

	public void setMfId(int mfId) {
		this.mfId = mfId;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public int getNetworkId() {
		return networkId;
	}

	public void setNetworkId(int networkId) {
		this.networkId = networkId;
	}

	public int getSuperframeCounter() {
		return superframeCounter;
	}

	public void setSuperframeCounter(int superframeCounter) {
		this.superframeCounter = superframeCounter;
	}

	public int getVoiceBlockBundling() {
		return voiceBlockBundling;
	}

	public void setVoiceBlockBundling(int voiceBlockBundling) {
		this.voiceBlockBundling = voiceBlockBundling;
	}
}
