/*
 * Boolean body attribute keyed "r-presence" (compact "r-p"). The default constructor supplies
 * false, and the boolean and text constructors forward their argument to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSuPressence extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-presence";
	public static final String COMPACT_FIELD = "r-p";

	public IssiRSuPressence() {
		super(false);
	}
	
	public IssiRSuPressence(boolean b) {
		super(b);
	}
	
	public IssiRSuPressence(String value) {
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
