/*
 * Integer body attribute u-upri, compact name u-p, that holds a unit-to-unit call priority with
 * reported bounds of 1 to 10.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

public class IssiUUnitToUnitCallPriority extends IssiBodyIntegerAttribute {
	public static final String FIELD ="u-upri";
	public static final String COMPACT_FIELD ="u-p";

	public static final int MIN_PRIORITY = 1;
	public static final int MAX_PRIORITY = 10;

	@Override
	protected int getMinValue() {
		return MIN_PRIORITY;
	}

	@Override
	protected int getMaxValue() {
		return MAX_PRIORITY;
	}

	/**
	 * There is no no-argument constructor, so each instance is built from an explicit priority or
	 * from its text form.
	 */
	public IssiUUnitToUnitCallPriority(int priority) {
		super(priority);
	}

	public IssiUUnitToUnitCallPriority(String value) {
		super(value);
	}
	
	public int getPriority() {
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
