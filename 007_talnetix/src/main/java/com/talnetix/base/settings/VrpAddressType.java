package com.talnetix.base.settings;

/**
 * Radio address scheme of the VRP service. Settings store the int {@link #getType()}.
 */
public enum VrpAddressType {
	RAW(0), MPT1327(1), MPT1343(2), ANN(3), DMR(4);

	private final int type;

	private VrpAddressType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}
}
