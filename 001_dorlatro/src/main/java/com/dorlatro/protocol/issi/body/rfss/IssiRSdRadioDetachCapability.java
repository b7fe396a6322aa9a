/*
 * Models the boolean detach capability attribute, named r-sd-rdetach in full form and r-sd-rd in
 * compact form; both constructors pass their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioDetachCapability extends IssiBodyBooleanAttribute {
   
	// Detach capability field
	public static final String FIELD = "r-sd-rdetach";
	public static final String COMPACT_FIELD = "r-sd-rd";

	public IssiRSdRadioDetachCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioDetachCapability(String value) {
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
