/*
 * Boolean body attribute keyed "r-authentication", or "r-a" in compact form. Its value comes from
 * the constructor argument, or false by default, and is passed to IssiBodyBooleanAttribute.
 */
package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiRSuAuthentication extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-authentication";
	public static final String COMPACT_FIELD = "r-a";

	public IssiRSuAuthentication() {
		super(false);
	}
	
	public IssiRSuAuthentication(boolean b) {
		super(b);
	}
	
	public IssiRSuAuthentication(String value) {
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
