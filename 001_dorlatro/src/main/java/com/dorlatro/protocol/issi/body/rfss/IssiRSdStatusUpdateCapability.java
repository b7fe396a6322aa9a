/*
 * Models the boolean status update capability attribute, named r-sd-supdate in full form and
 * r-sd-su in compact form; both constructors hand their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return these names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdStatusUpdateCapability extends IssiBodyBooleanAttribute {
   
	// Status update capability field
	public static final String FIELD = "r-sd-supdate";
	public static final String COMPACT_FIELD = "r-sd-su";

	public IssiRSdStatusUpdateCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdStatusUpdateCapability(String value) {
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
