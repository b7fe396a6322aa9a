package com.dorlatro.protocol.omni.rtp;

import java.nio.charset.StandardCharsets;

/**
 * NMEA location info element of the Omnitronics RTP extension (designed
 * with {@link OmniRtpExtension}): bytes 5-7 are reserved, then the NMEA
 * sentence in ASCII from byte 8, padded with zero bytes to the word end.
 */
public class OmniRtpNmeaLocationInfo extends OmniRtpExtension {

	private String nmeaSentence;

	public OmniRtpNmeaLocationInfo(byte[] rawBytes) throws OmniRtpException {
		super(rawBytes, OmniRtpElementType.NMEA_LOCATION_INFO, HEADER_LEN + 1);
		int end = HEADER_LEN;
		while ((end < rawBytes.length) && (rawBytes[end] != 0)) {
			end++;
		}
		nmeaSentence = new String(rawBytes, HEADER_LEN, end - HEADER_LEN, StandardCharsets.US_ASCII);
		if (!nmeaSentence.startsWith("$")) {
			throw new OmniRtpException("No NMEA sentence in Omnitronics NMEA location info");
		}
	}

	public String getNmeaSentence() {
		return nmeaSentence;
	}
}
