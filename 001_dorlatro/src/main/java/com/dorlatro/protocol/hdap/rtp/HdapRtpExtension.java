package com.dorlatro.protocol.hdap.rtp;

import java.util.Arrays;

/**
 * Hytera HDAP RTP header extension (profile 0x0015, 3 words): the slot
 * number (7 bits) and the last-packet flag (1 bit), the source and the
 * destination radio IDs (3 bytes each), the call type (1 byte) and 4
 * reserved bytes.
 */
public class HdapRtpExtension {

	public static final int EXTENSION_ID = 0x0015;
	private static final int PACKET_LEN = 16;

	public enum CallType {
		PRIVATE, GROUP, ALL
	}

	private int slot;
	private boolean last;
	private HdapRtpAddress sourceId;
	private HdapRtpAddress destinationId;
	private CallType callType;

	/**
	 * Parses the raw bytes of an HDAP RTP header extension (as
	 * {@link com.dorlatro.protocol.rtp.RtpPacket#getExtension()} gives them).
	 * 
	 * @param rawBytes Extension bytes, starting with the profile ID
	 * @throws HdapRtpException Not an HDAP RTP extension
	 */
	public HdapRtpExtension(byte[] rawBytes) throws HdapRtpException {
		if ((rawBytes == null) || (rawBytes.length < PACKET_LEN)) {
			throw new HdapRtpException("Not enough bytes in buffer - is it a HDAP RTP extension?");
		}
		int extensionId = ((rawBytes[0] & 0xFF) << 8) + (rawBytes[1] & 0xFF);
		if (extensionId != EXTENSION_ID) {
			throw new HdapRtpException("Unknown extension ID in packet - is it a HDAP RTP extension?");
		}
		slot = (rawBytes[4] & 0xFE) >> 1;
		last = (rawBytes[4] & 0x01) != 0;
		sourceId = new HdapRtpAddress(Arrays.copyOfRange(rawBytes, 5, 8));
		destinationId = new HdapRtpAddress(Arrays.copyOfRange(rawBytes, 8, 11));
		int ct = rawBytes[11] & 0xFF;
		if (ct >= CallType.values().length) {
			throw new HdapRtpException("HDAP call type not implemented: " + ct);
		}
		callType = CallType.values()[ct];
	}

	public int getSlot() {
		return slot;
	}

	/**
	 * @return true on the last packet of a call
	 */
	public boolean isLast() {
		return last;
	}

	public HdapRtpAddress getSourceId() {
		return sourceId;
	}

	public HdapRtpAddress getDestinationId() {
		return destinationId;
	}

	public CallType getCallType() {
		return callType;
	}
}
