package com.talnetix.base.settings;

/**
 * Signalling the sniffer tracks calls from (UNSUPPORTED: RTP endpoints only).
 * Settings store the int {@link #getType()}.
 */
public enum SnifferCallManagerType {
	UNSUPPORTED(0), SIP(1);

	private final int type;

	private SnifferCallManagerType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
