/*
 * Boolean body attribute for "r-emergency", compact "r-e". Each constructor hands its value to
 * IssiBodyBooleanAttribute, using false when none is given, and the two overrides report the full
 * and compact field names.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiREmergencyModeRegister extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-emergency";
	public static final String COMPACT_FIELD = "r-e";

	public IssiREmergencyModeRegister() {
		super(false);
	}
	
	public IssiREmergencyModeRegister(boolean b) {
		super(b);
	}
	
	public IssiREmergencyModeRegister(String value) {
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
