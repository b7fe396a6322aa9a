/*
 * Boolean body attribute named "r-roam-grp", or "r-rg" in compact form. It is built only from an
 * explicit boolean or text value, which is passed to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRGroupRoamingCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-roam-grp";
	public static final String COMPACT_FIELD = "r-rg";

	public IssiRGroupRoamingCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRGroupRoamingCapability(String value) {
		super(value);
	}

	@Override
	public String getField() {
		return FIELD;
	}
	
	@Override
	public String getCompactField() {
		return COMPACT_FIELD;
	}
}
