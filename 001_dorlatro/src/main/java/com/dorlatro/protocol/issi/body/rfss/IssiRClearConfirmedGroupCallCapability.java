/*
 * Boolean body attribute "r-gcall-cconf", compact "r-ccg". There is no default constructor, so
 * callers must give the value as a boolean or as text, which is forwarded to
 * IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRClearConfirmedGroupCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-gcall-cconf";
	public static final String COMPACT_FIELD = "r-ccg";

	public IssiRClearConfirmedGroupCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRClearConfirmedGroupCallCapability(String value) {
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
