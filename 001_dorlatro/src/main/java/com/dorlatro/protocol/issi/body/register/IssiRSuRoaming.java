/*
 * Boolean body attribute keyed "r-roaming" (compact "r-r"). Unlike the other register flags, its
 * no-argument constructor starts it true; explicit values go straight to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSuRoaming extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-roaming";
	public static final String COMPACT_FIELD = "r-r";

	public IssiRSuRoaming() {
		super(true);
	}
	
	public IssiRSuRoaming(boolean b) {
		super(b);
	}
	
	public IssiRSuRoaming(String value) {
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
