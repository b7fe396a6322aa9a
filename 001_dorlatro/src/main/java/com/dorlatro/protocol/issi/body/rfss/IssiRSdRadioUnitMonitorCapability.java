/*
 * Models the boolean radio unit monitor capability attribute, named r-sd-rum in full form and
 * r-sd-rm in compact form; both constructors pass their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the getters return the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioUnitMonitorCapability extends IssiBodyBooleanAttribute {
   
	// Radio unit monitor capability field
	public static final String FIELD = "r-sd-rum";
	public static final String COMPACT_FIELD = "r-sd-rm";

	public IssiRSdRadioUnitMonitorCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioUnitMonitorCapability(String value) {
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
