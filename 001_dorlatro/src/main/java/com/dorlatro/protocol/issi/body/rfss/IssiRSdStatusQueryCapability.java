/*
 * Models the boolean status query capability attribute, named r-sd-squery in full form and r-sd-sq
 * in compact form; both constructors pass their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdStatusQueryCapability extends IssiBodyBooleanAttribute {
   
	// Status query capability field
	public static final String FIELD = "r-sd-squery";
	public static final String COMPACT_FIELD = "r-sd-sq";

	public IssiRSdStatusQueryCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdStatusQueryCapability(String value) {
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
