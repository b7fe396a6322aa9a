/*
 * Boolean body attribute keyed "r-sd-ealarm" (compact "r-sd-ea"). There is no default constructor,
 * so a boolean or text value is always passed to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdEmergencyAlarmCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-sd-ealarm";
	public static final String COMPACT_FIELD = "r-sd-ea";

	public IssiRSdEmergencyAlarmCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRSdEmergencyAlarmCapability(String value) {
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
