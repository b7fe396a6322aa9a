package com.talnetix.base.settings;

/**
 * How the sniffer's packets reach the recorder. Settings store the int {@link #getType()}.
 */
public enum SnifferClientConnectionType {
	DISABLED(0), EMBEDDED(1), UDP(2), TCP(3);

	private final int type;

	private SnifferClientConnectionType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
