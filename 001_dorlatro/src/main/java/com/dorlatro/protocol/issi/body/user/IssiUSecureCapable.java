/*
 * Boolean body attribute named u-sec, or u-s in compact form. It starts false when built with no
 * argument and otherwise takes a boolean or its text form through the boolean base.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiUSecureCapable extends IssiBodyBooleanAttribute {
	public static final String FIELD ="u-sec";
	public static final String COMPACT_FIELD ="u-s";

	public IssiUSecureCapable() {
		super(false);
	}

	public IssiUSecureCapable(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiUSecureCapable(String value) {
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
