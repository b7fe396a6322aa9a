/*
 * Boolean body attribute named "r-ucall-clear", or "r-uc" in compact form. The constructors
 * require an explicit boolean or text value and hand it to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRClearUserToUserCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-ucall-clear";
	public static final String COMPACT_FIELD = "r-uc";

	public IssiRClearUserToUserCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRClearUserToUserCallCapability(String value) {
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
