/*
 * Models one boolean capability attribute of a message body, named r-sd-rcheck in full form and
 * r-sd-rc in compact form; both constructors only forward their boolean or text argument unchanged
 * to IssiBodyBooleanAttribute, and the two getters supply the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioCheckCapability extends IssiBodyBooleanAttribute {
   
	// Radio check capability field
	public static final String FIELD = "r-sd-rcheck";
	public static final String COMPACT_FIELD = "r-sd-rc";

	public IssiRSdRadioCheckCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioCheckCapability(String value) {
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
