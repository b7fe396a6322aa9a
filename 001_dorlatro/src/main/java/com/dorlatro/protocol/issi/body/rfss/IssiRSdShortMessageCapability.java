/*
 * Models the boolean short message capability attribute, named r-sd-smsg in full form and r-sd-sm
 * in compact form; both constructors hand their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return these names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdShortMessageCapability extends IssiBodyBooleanAttribute {
   
	// Short message capability field
	public static final String FIELD = "r-sd-smsg";
	public static final String COMPACT_FIELD = "r-sd-sm";

	public IssiRSdShortMessageCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdShortMessageCapability(String value) {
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
