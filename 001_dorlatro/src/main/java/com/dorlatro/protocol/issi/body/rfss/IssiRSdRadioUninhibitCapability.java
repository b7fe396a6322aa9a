/*
 * Models the boolean uninhibit capability attribute, named r-sd-runinhibit in full form and
 * r-sd-ru in compact form; both constructors hand their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return these names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioUninhibitCapability extends IssiBodyBooleanAttribute {
   
	// Uninhibit capability field
	public static final String FIELD = "r-sd-runinhibit";
	public static final String COMPACT_FIELD = "r-sd-ru";

	public IssiRSdRadioUninhibitCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioUninhibitCapability(String value) {
		super(value);
	}
	
	/*
	 * Begin IssiBodyAttribute methods
	 */
	@Override
	public String getField() {
		return FIELD;
	}
	
	@Override
	public String getCompactField() {
		return COMPACT_FIELD;
	}
	/*
	 * End IssiBodyAttribute methods
	 */
}
