package com.dorlatro.protocol.omni.rtp;

/**
 * Call progress carried by the radio call info element (see
 * {@link OmniRtpRadioCallInfo}).
 */
public enum OmniRtpCallProgressType {
	SETUP(0),
	END(1),
	FAILURE(2);

	private int code;

	private OmniRtpCallProgressType(int code) {
		this.code = code;
	}

	public static OmniRtpCallProgressType valueOf(int code) throws OmniRtpException {
		for (OmniRtpCallProgressType t : values()) {
			if (t.code == code) {
				return t;
			}
		}
		throw new OmniRtpException("Omnitronics call progress type not implemented: " + code);
	}
}
