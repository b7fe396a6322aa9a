package com.dorlatro.protocol.rtp;

/**
 * A tone event (RFC 2833, 4.3): modulation (9 bits), the T bit (modulation
 * frequency divided by 3), volume (6 bits), duration (16 bits), then one
 * 16-bit word per frequency (4 reserved bits, 12 bits in Hz).
 */
public class RtpToneEvent {

	private int modulation;
	private boolean modulationDividedBy3;
	private int volume;
	private int duration;
	private int[] frequencies;
	private long timeStamp;

	/**
	 * Decode the tone event carried by an RTP packet.
	 * 
	 * @param rtpPacket RTP packet of the tone payload type
	 * @throws RtpException The payload is too short or odd in length
	 */
	public RtpToneEvent(RtpPacket rtpPacket) throws RtpException {
		byte[] b = rtpPacket.getPayload();
		if ((b == null) || (b.length < 4) || ((b.length & 1) != 0)) {
			throw new RtpException("Wrong payload length - is it an RTP tone event?");
		}
		modulation = ((b[0] & 0xFF) << 1) | ((b[1] & 0x80) >> 7);
		modulationDividedBy3 = (b[1] & 0x40) != 0;
		volume = b[1] & 0x3F;
		duration = ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
		frequencies = new int[(b.length - 4) / 2];
		for (int i = 0; i < frequencies.length; i++) {
			frequencies[i] = ((b[4 + i * 2] & 0x0F) << 8) | (b[5 + i * 2] & 0xFF);
		}
		timeStamp = rtpPacket.getTimeStamp();
	}

	/**
	 * @return the modulation frequency in Hz
	 */
	public double getModulation() {
		return modulationDividedBy3 ? modulation / 3.0 : modulation;
	}

	public int getVolume() {
		return volume;
	}

	public int getDuration() {
		return duration;
	}

	/**
	 * @return the frequencies in Hz that are added or modulated
	 */
	public int[] getFrequencies() {
		return frequencies;
	}

	public long getTimeStamp() {
		return timeStamp;
	}
}
