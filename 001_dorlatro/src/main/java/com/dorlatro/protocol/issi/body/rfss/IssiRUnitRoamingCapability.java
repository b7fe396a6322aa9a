/*
 * Models the boolean unit roaming capability attribute, named r-roam-unit in full form and r-ru in
 * compact form; both constructors pass their boolean or text argument unchanged to
 * IssiBodyBooleanAttribute, and the two getters only return the names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRUnitRoamingCapability extends IssiBodyBooleanAttribute {
   
	// Unit roaming capability field
	public static final String FIELD = "r-roam-unit";
	public static final String COMPACT_FIELD = "r-ru";

	public IssiRUnitRoamingCapability(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiRUnitRoamingCapability(String value) {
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
