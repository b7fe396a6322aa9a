/*
 * Models the boolean enhanced radio unit monitor capability attribute, named r-sd-rume in full
 * form and r-sd-re in compact form; both constructors pass their boolean or text argument
 * unchanged to IssiBodyBooleanAttribute, and the two getters only return these names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioUnitMonitorEnhancedCapability extends IssiBodyBooleanAttribute {
   
	// Enhanced Radio unit monitor capability field
	public static final String FIELD = "r-sd-rume";
	public static final String COMPACT_FIELD = "r-sd-re";

	public IssiRSdRadioUnitMonitorEnhancedCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioUnitMonitorEnhancedCapability(String value) {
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
