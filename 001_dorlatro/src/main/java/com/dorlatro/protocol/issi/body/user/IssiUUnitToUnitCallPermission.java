/*
 * Models the u-ucall attribute, compact name u-uc, as an integer permission code on the shared
 * integer-attribute base. The reported bounds are 0 to 3, the same codes the interconnect
 * permission uses.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

public class IssiUUnitToUnitCallPermission extends IssiBodyIntegerAttribute {
	public static final String FIELD ="u-ucall";
	public static final String COMPACT_FIELD ="u-uc";

	/**
	 * The four codes 0 to 3 make up the whole range that getMinValue and getMaxValue report.
	 */
	public static final int NO_PERMISSION = 0;
	public static final int RECEIVE_PERMISSION = 1;
	public static final int INITIATE_PERMISSION = 2;
	public static final int RECEIVE_INITIATE_PERMISSION = 3;

	@Override
	protected int getMinValue() {
		return NO_PERMISSION;
	}

	@Override
	protected int getMaxValue() {
		return RECEIVE_INITIATE_PERMISSION;
	}

	/**
	 * With no argument, the instance holds NO_PERMISSION, which is 0. It passes this straight to
	 * the base class instead of going through the int constructor.
	 */
	public IssiUUnitToUnitCallPermission() {
		super(NO_PERMISSION);
	}

	public IssiUUnitToUnitCallPermission(int permission) {
		super(permission);
	}

	public IssiUUnitToUnitCallPermission(String value) {
		super(value);
	}
	
	public int getPermission() {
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
