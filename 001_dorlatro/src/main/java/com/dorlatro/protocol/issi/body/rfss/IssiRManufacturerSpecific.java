/*
 * Manufacturer-specific body attribute whose field names start with "r-man", or "r-m" in compact
 * form. The overrides supply these prefixes to IssiBodyManufacturerAttribute, and the constructor
 * passes the field and value on unchanged.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyManufacturerAttribute;

public class IssiRManufacturerSpecific extends IssiBodyManufacturerAttribute {
	public static final String FIELD_PREFIX = "r-man";
	public static final String COMPACT_FIELD_PREFIX = "r-m";

	@Override
	protected String getFieldPrefix() {
		return FIELD_PREFIX;
	}
	
	@Override
	protected String getCompactFieldPrefix() {
		return COMPACT_FIELD_PREFIX;
	}
	
	public IssiRManufacturerSpecific(String field, String value) {
		super(field, value);
	}	

}
