/*
 * Carries a user alias as free text under the field names u-alias and u-als; the constructor
 * passes the string unchanged to the superclass and this class adds no checks.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyAttribute;

public class IssiUAlias extends IssiBodyAttribute {
	public static final String FIELD = "u-alias";
	public static final String COMPACT_FIELD = "u-als";

	/**
	 * Constructor.
	 */
	public IssiUAlias(String value) {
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
