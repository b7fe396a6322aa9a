/*
 * Boolean body attribute named u-packetdata, or u-pd in compact form. The no-argument constructor
 * starts it false, and the other two constructors hand a boolean or its text form to the boolean
 * base.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiUPacketDataCapable extends IssiBodyBooleanAttribute {
	public static final String FIELD ="u-packetdata";
	public static final String COMPACT_FIELD ="u-pd";

	public IssiUPacketDataCapable() {
		super(false);
	}

	public IssiUPacketDataCapable(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiUPacketDataCapable(String value) {
		super(value);
	}
	
	@Override
	public String getField() {
		return FIELD;
	}

	@Override
	public String getCompactField() {
		return COMPACT_FIELD;
	}
}
