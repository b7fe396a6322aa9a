/*
 * Binds the manufacturer-specific attribute base to the "u-man" and "u-m" name prefixes. The
 * constructor passes the given field name, in full or compact form, together with its value to
 * that base.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyManufacturerAttribute;

public class IssiUManufacturerSpecific extends IssiBodyManufacturerAttribute {

	public static final String FIELD_PREFIX = "u-man";
	public static final String COMPACT_FIELD_PREFIX = "u-m";

	@Override
	protected String getFieldPrefix() {
		return FIELD_PREFIX;
	}

	@Override
	protected String getCompactFieldPrefix() {
		return COMPACT_FIELD_PREFIX;
	}

	public IssiUManufacturerSpecific(String eitherField, String value) {
		super(eitherField, value);
	}
}
