/*
 * Boolean body attribute named "r-sd-ealarmc", or "r-sd-ec" in compact form. Every instance takes
 * a boolean or text value, which is forwarded unchanged to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdEmergencyAlarmCancelCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-sd-ealarmc";
	public static final String COMPACT_FIELD = "r-sd-ec";

	public IssiRSdEmergencyAlarmCancelCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRSdEmergencyAlarmCancelCapability(String value) {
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
