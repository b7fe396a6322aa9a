/*
 * Boolean body attribute named "r-confirm", or "r-c" in compact form. The no-argument constructor
 * starts it false, and the other constructors pass their boolean or text value straight to
 * IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRConfirmRegister extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-confirm";
	public static final String COMPACT_FIELD = "r-c";

	public IssiRConfirmRegister() {
		super(false);
	}
	
	public IssiRConfirmRegister(boolean b) {
		super(b);
	}
	
	public IssiRConfirmRegister(String value) {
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
