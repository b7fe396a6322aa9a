/*
 * Boolean body attribute for "r-gcall-clear" ("r-gc" when compact). Both constructors require a
 * value, boolean or text, and pass it unchanged to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRClearGroupCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-gcall-clear";
	public static final String COMPACT_FIELD = "r-gc";

	public IssiRClearGroupCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRClearGroupCallCapability(String value) {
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
