/*
 * Boolean body attribute keyed "r-gcall-econf" (compact "r-ecg"). It has no default, so every
 * instance is built from a boolean or text value forwarded to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiREncryptedConfirmedGroupCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-gcall-econf";
	public static final String COMPACT_FIELD = "r-ecg";

	public IssiREncryptedConfirmedGroupCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiREncryptedConfirmedGroupCallCapability(String value) {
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
