package com.dorlatro.protocol.issi.body.register;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/**
 * Boolean body attribute sent as "snc-change", or "snc-c" in compact form; the no-argument
 * constructor gives false.
 */
public class IssiSncChange extends IssiBodyBooleanAttribute {
	public static final String FIELD = "snc-change";
	public static final String COMPACT_FIELD = "snc-c";

	public IssiSncChange() {
		super(false);
	}
	
	public IssiSncChange(boolean b) {
		super(b);
	}
	
	public IssiSncChange(String value) {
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
