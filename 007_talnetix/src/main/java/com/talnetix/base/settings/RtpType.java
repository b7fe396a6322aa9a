package com.talnetix.base.settings;

/**
 * Kind of RTP a stream service receives. Settings store the int {@link #getType()}.
 */
public enum RtpType {
	STANDARD(0), HYTERA(1), OMNITRONICS(2);

	private final int type;

	private RtpType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
