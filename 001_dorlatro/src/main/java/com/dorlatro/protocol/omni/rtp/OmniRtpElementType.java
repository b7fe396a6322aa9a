package com.dorlatro.protocol.omni.rtp;

/**
 * Element carried by an Omnitronics RTP header extension (its first data
 * byte, see {@link OmniRtpExtension}).
 */
public enum OmniRtpElementType {
	RADIO_CALL_INFO(1),
	LOCATION_INFO(2),
	NMEA_LOCATION_INFO(3);

	private int code;

	private OmniRtpElementType(int code) {
		this.code = code;
	}

	public static OmniRtpElementType valueOf(int code) throws OmniRtpException {
		for (OmniRtpElementType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		throw new OmniRtpException("Omnitronics RTP element type not implemented: " + code);
	}
}
