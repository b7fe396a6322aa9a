/*
 * Models the boolean inhibit capability attribute, named r-sd-rinhibit in full form and r-sd-ri in
 * compact form; both constructors pass their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdRadioInhibitCapability extends IssiBodyBooleanAttribute {
   
	// Inhibit capability field
	public static final String FIELD = "r-sd-rinhibit";
	public static final String COMPACT_FIELD = "r-sd-ri";

	public IssiRSdRadioInhibitCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRSdRadioInhibitCapability(String value) {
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
