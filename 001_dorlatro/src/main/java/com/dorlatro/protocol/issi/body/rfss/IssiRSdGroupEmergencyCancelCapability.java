/*
 * Boolean body attribute "r-sd-egroupc", compact "r-sd-gc". The constructors take a required
 * boolean or text value and pass it to IssiBodyBooleanAttribute, while the overrides report the
 * field names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdGroupEmergencyCancelCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-sd-egroupc";
	public static final String COMPACT_FIELD = "r-sd-gc";

	public IssiRSdGroupEmergencyCancelCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRSdGroupEmergencyCancelCapability(String value) {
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
