/*
 * Boolean body attribute for "r-sd-calert" ("r-sd-ca" when compact). The constructors need an
 * explicit boolean or text value and hand it to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSdCallAlertCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-sd-calert";
	public static final String COMPACT_FIELD = "r-sd-ca";

	public IssiRSdCallAlertCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiRSdCallAlertCapability(String value) {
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
