/*
 * Boolean body attribute for "r-ucall-sec" ("r-us" when compact). Both constructors require a
 * value and forward it to IssiBodyBooleanAttribute, while the overrides report the two field
 * names.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

public class IssiREncryptedUserToUserCallCapability extends IssiBodyBooleanAttribute {
	public static final String FIELD = "r-ucall-sec";
	public static final String COMPACT_FIELD = "r-us";

	public IssiREncryptedUserToUserCallCapability(boolean booleanValue) {
		super(booleanValue);
	}
	
	public IssiREncryptedUserToUserCallCapability(String value) {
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
