package com.dorlatro.protocol.omni.rtp;

/**
 * Location info element of the Omnitronics RTP extension (designed with
 * {@link OmniRtpExtension}): a binary fix that is given back as an NMEA
 * GLL sentence.
 * <pre>
 * 5-7   reserved
 * 8-11  latitude in millionths of a degree (signed, north positive)
 * 12-15 longitude in millionths of a degree (signed, east positive)
 * 16-19 UTC time of the fix in seconds after midnight
 * </pre>
 */
public class OmniRtpLocationInfo extends OmniRtpExtension {

	private static final int PACKET_LEN = 20;

	private int latitude;
	private int longitude;
	private int utcSeconds;

	public OmniRtpLocationInfo(byte[] rawBytes) throws OmniRtpException {
		super(rawBytes, OmniRtpElementType.LOCATION_INFO, PACKET_LEN);
		latitude = getInt(8);
		longitude = getInt(12);
		utcSeconds = getInt(16);
		if ((Math.abs((long) latitude) > 90000000L) || (Math.abs((long) longitude) > 180000000L)
				|| (utcSeconds < 0) || (utcSeconds >= 86400)) {
			throw new OmniRtpException("Location out of range - is it an Omnitronics location info?");
		}
	}

	/**
	 * @return the fix as an NMEA sentence, e.g.
	 *         $GPGLL,4916.4500,N,12311.1200,W,225444.00,A*xx
	 */
	public String getNmeaSentence() {
		String body = String.format(java.util.Locale.ROOT, "GPGLL,%s,%s,%s,%s,%02d%02d%02d.00,A",
				toNmea(latitude, 2), latitude < 0 ? "S" : "N",
				toNmea(longitude, 3), longitude < 0 ? "W" : "E",
				utcSeconds / 3600, (utcSeconds / 60) % 60, utcSeconds % 60);
		int checksum = 0;
		for (int i = 0; i < body.length(); i++) {
			checksum ^= body.charAt(i);
		}
		return String.format("$%s*%02X", body, checksum);
	}

	private static String toNmea(int microDegrees, int degreeDigits) {
		long abs = Math.abs((long) microDegrees);
		long degrees = abs / 1000000;
		double minutes = (abs % 1000000) * 60 / 1e6;
		return String.format(java.util.Locale.ROOT, "%0" + degreeDigits + "d%07.4f", degrees, minutes);
	}
}
