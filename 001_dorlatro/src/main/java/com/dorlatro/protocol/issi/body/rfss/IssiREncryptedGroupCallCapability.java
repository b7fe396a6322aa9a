/*
 * Boolean body attribute "r-gcall-sec", compact "r-gs". The value must be supplied as a boolean or
 * as text, and each constructor passes it to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiREncryptedGroupCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-gcall-sec";
	public static final String COMPACT_FIELD = "r-gs";

	public IssiREncryptedGroupCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiREncryptedGroupCallCapability(String value) {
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
