/*
 * Boolean body attribute "r-rfss-known", compact "r-rk". The value is required at construction, as
 * a boolean or as text, and is passed unchanged to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRRfssKnownCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-rfss-known";
	public static final String COMPACT_FIELD = "r-rk";

	public IssiRRfssKnownCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRRfssKnownCapability(String value) {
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
