package com.dorlatro.protocol.rtp;

/**
 * A named telephone event (RFC 4733, 2.3): the 4-byte payload holds the
 * event code (8 bits), the end bit, a reserved bit, the volume (6 bits) and
 * the duration in timestamp units (16 bits). The event's start is the RTP
 * timestamp of its packets.
 * <p>
 * Codes 0-15 are the DTMF digits 0-9, *, #, A-D. Selective calling (selcal)
 * tone sequences have no code in the IANA registry; this class takes the
 * codes 0xC0-0xCF for the selcal characters 0-9, A-F (the same layout as
 * {@link #getSelcalChar()} gives back).
 */
public class RtpNamedEvent {

	public static final int PAYLOAD_LEN = 4;

	private static final String DTMF_DIGITS = "0123456789*#ABCD";
	private static final String SELCAL_CHARS = "0123456789ABCDEF";
	private static final int SELCAL_BASE = 0xC0;

	private int eventCode;
	private boolean end;
	private int volume;
	private int duration;
	private long timeStamp;

	/**
	 * Decode the named event carried by an RTP packet.
	 * 
	 * @param rtpPacket RTP packet of the named event payload type
	 * @throws RtpException The payload is too short for a named event
	 */
	public RtpNamedEvent(RtpPacket rtpPacket) throws RtpException {
		byte[] b = rtpPacket.getPayload();
		if ((b == null) || (b.length < PAYLOAD_LEN)) {
			throw new RtpException("Not enough bytes in payload - is it an RTP named event?");
		}
		eventCode = b[0] & 0xFF;
		end = (b[1] & 0x80) != 0;
		volume = b[1] & 0x3F;
		duration = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		timeStamp = rtpPacket.getTimeStamp();
	}

	public boolean isEnd() {
		return end;
	}

	/**
	 * @return the RTP timestamp of the event's start
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	public boolean isDtmfDigit() {
		return eventCode < DTMF_DIGITS.length();
	}

	/**
	 * @return the DTMF digit (0-9, *, #, A-D) or 0 if it is not one
	 */
	public char getDtmfDigit() {
		return isDtmfDigit() ? DTMF_DIGITS.charAt(eventCode) : 0;
	}

	public boolean isSelcalChar() {
		return (eventCode >= SELCAL_BASE) && (eventCode < SELCAL_BASE + SELCAL_CHARS.length());
	}

	/**
	 * @return the selcal character (0-9, A-F) or 0 if it is not one
	 */
	public char getSelcalChar() {
		return isSelcalChar() ? SELCAL_CHARS.charAt(eventCode - SELCAL_BASE) : 0;
	}

	@Override
	public String toString() {
		return "event " + eventCode + (end ? " (end)" : "") + " volume " + volume
				+ " duration " + duration + " at " + timeStamp;
	}
}
