/*
 * Boolean body attribute named u-radioinhib, or u-rdinh in compact form. It starts false when
 * built with no argument and otherwise takes a boolean or its text form through the boolean base.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiURadioInhibit extends IssiBodyBooleanAttribute {
	public static final String FIELD ="u-radioinhib";
	public static final String COMPACT_FIELD ="u-rdinh";

	public IssiURadioInhibit() {
		super(false);
	}

	public IssiURadioInhibit(boolean booleanValue) {
		super(booleanValue);
	}

	public IssiURadioInhibit(String value) {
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
