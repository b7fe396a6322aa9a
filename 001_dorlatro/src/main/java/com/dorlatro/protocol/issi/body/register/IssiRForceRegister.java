/*
 * Boolean body attribute named "r-force" ("r-f" when compact). Without an argument it starts
 * false; otherwise the boolean or text given is passed unchanged to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRForceRegister extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-force";
	public static final String COMPACT_FIELD = "r-f";

	public IssiRForceRegister() {
		super(false);
	}
	
	public IssiRForceRegister(boolean b) {
		super(b);
	}
	
	public IssiRForceRegister(String value) {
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
