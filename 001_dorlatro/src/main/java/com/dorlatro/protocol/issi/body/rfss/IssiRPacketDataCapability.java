/*
 * Boolean body attribute keyed "r-pdata" (compact "r-pd"). It has no default value: each
 * constructor forwards its boolean or text argument to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRPacketDataCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-pdata";
	public static final String COMPACT_FIELD = "r-pd";

	public IssiRPacketDataCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRPacketDataCapability(String value) {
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
