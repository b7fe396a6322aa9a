/*
 * Models the u-icsec attribute, compact name u-ics, as an integer security level on the shared
 * integer-attribute base, with reported bounds of 1 to 3.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

public class IssiUInterconnectSecurity extends IssiBodyIntegerAttribute {
	public static final String FIELD ="u-icsec";
	public static final String COMPACT_FIELD ="u-ics";

	public static final int CLEAR_ONLY = 1;
	public static final int SECURE_ONLY = 2;
	public static final int CLEAR_AND_SECURE = 3;

	/**
	 * The range starts at 1, not 0, so unlike the permission attributes there is no zero code.
	 */
	@Override
	protected int getMinValue() {
		return CLEAR_ONLY;
	}

	@Override
	protected int getMaxValue() {
		return CLEAR_AND_SECURE;
	}

	/**
	 * With no argument, the instance starts at the top value 3, not at the minimum.
	 */
	public IssiUInterconnectSecurity() {
		super(CLEAR_AND_SECURE);
	}

	public IssiUInterconnectSecurity(int level) {
		super(level);
	}

	public IssiUInterconnectSecurity(String value) {
		super(value);
	}

	public int getLevel() {
		return getIntValue();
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
