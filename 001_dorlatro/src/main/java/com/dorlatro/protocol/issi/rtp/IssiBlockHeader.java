/*
 * Encodes and decodes the four-octet header in front of each ISSI RTP block. The header holds a
 * profile-specific flag bit, a 7-bit block type, a 14-bit time-stamp offset and a 10-bit octet
 * count, packed high bits first. One constructor parses a buffer at an offset, and the others
 * build a header from values with the flag set. asBytes packs the fields back into the same
 * layout.
 */
package com.dorlatro.protocol.issi.rtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/*
 * ISSI block header, 4 octets long
 * 
 * The block type specifies the contents of the block
 */
public class IssiBlockHeader {
	private static final int PACKET_LEN = 4;

	// Defined block types
	public static final int FULL_RATE_VOICE = 0;
	public static final int PACKET_TYPE = 1;
	public static final int FULL_RATE_HEADER = 5;
	public static final int RF_PTT_CONTROL_WORD = 11;
	public static final int CONSOLE_PTT_CONTROL_WORD = 15;
	public static final int HALF_RATE_HEADER = 33;
	public static final int HALF_RATE_VOICE = 34;
	public static final int TALK_SPURT_VOCODER_MODE = 35;
	public static final int USER_ALIAS = 36;
	public static final int MANUFACTURER_SPECIFIC_BASE = 63;
	
	private boolean profileSpecific; // 0x80
	private int type;
	private int timeStampOffeset; // 14 bits
	private int octetCount; // 10 bits

	// Decode header from octets
	protected IssiBlockHeader(byte[] rawBytes, int offset)
			throws IssiRtpException {
		// At least four bytes must remain after the offset, so the four reads below never run past
		// the end.
		if (rawBytes.length - offset < PACKET_LEN) {
			throw new IssiRtpException(
					"Not enough bytes in buffer - is it an ISSI block header?");
		}
		// Skipping to the offset makes the next four reads walk the header octets in order.
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset();
		byteStream.skip(offset);

		int temp; // Local temp variable
		temp = byteStream.read();
		profileSpecific = ((temp & 0x80) == 0x80);
		this.type = (temp & 0x7F);

		// 14 bits time-stamp
		timeStampOffeset = byteStream.read() << 6;
		// Example: the bytes 8F 01 07 18 decode as flag true and type 15. The time stamp is (1 <<
		// 6) + (0x07 >> 2) = 65. The octet count is ((0x07 & 3) << 8) + 0x18 = 792.
		temp = byteStream.read();
		timeStampOffeset += ((temp & 0xFC) >> 2);
		
		octetCount = ((temp & 0x03) << 8);
		octetCount += (byteStream.read());
	}

	/**
	 * The default header has the packet type, a zero octet count and the flag bit set.
	 */
	protected IssiBlockHeader() {
		this(PACKET_TYPE, 0);
	}
	
	protected IssiBlockHeader(int type, int octetCount) {
		// Headers built from values always carry the profile-specific bit, while a decoded header
		// keeps whatever bit it read.
		this.profileSpecific = true;
		this.type = type;
		this.timeStampOffeset = 0;
		this.octetCount = octetCount;
	}

	protected int size() {
		return PACKET_LEN;
	}

	protected byte[] asBytes() {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());
		int temp; // Local temp variable
		
		temp = type;
		if (profileSpecific) temp |= 0x80;
		byteStream.write(temp);
		
		// 14 bits time-stamp
		temp = (timeStampOffeset & 0x3FFF) >> 6;
		byteStream.write(temp);
		// The third octet joins the low 6 time-stamp bits, shifted up by 2, with the top 2
		// octet-count bits. With 65 and 792 this gives 4 + 3 = 7, the inverse of the decode
		// example.
		temp = ((timeStampOffeset & 0x003F) << 2);
		temp += ((octetCount & 0x03FF) >> 8);
		byteStream.write(temp);
		// The masks keep each value inside its own field, so oversized values cannot spill into
		// neighbouring bits.
		temp = (octetCount & 0x00FF);
		byteStream.write(temp);
		
		return byteStream.toByteArray();
	}

	public boolean isProfileSpecific() {
		return profileSpecific;
	}

	public void setProfileSpecific(boolean profileSpecific) {
		this.profileSpecific = profileSpecific;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTimeStampOffeset() {
		return timeStampOffeset;
	}

	public void setTimeStampOffeset(int timeStampOffeset) {
		this.timeStampOffeset = timeStampOffeset;
	}

	public int getOctetCount() {
		return octetCount;
	}

	public void setOctetCount(int octetCount) {
		this.octetCount = octetCount;
	}
}
