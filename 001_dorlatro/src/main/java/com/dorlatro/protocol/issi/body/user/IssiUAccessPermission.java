package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Integer attribute limited to 0 to 2 by the bounds below.
 */
public class IssiUAccessPermission extends IssiBodyIntegerAttribute {
    /**
     * Access permission field.
     */
    public static final String FIELD = "u-access";
    public static final String COMPACT_FIELD = "u-as";

    /**
     * Values for no access.
     */
    public static final int NO_ACCESS = 0;
    /**
     * Values for full access.
     */
    public static final int FULL_ACCESS = 1;
    /**
     * Values for emergency access.
     */
    public static final int EMERGENCY_ACCESS = 2;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return NO_ACCESS;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        return EMERGENCY_ACCESS;
    }
    
    /**
     * Constructor: creates an access permission object with
     *   the default value to FULL_ACCESS.
     */
    public IssiUAccessPermission() {
        this(FULL_ACCESS);
    }

    public IssiUAccessPermission(int access) {
        super(access);
    }

    public IssiUAccessPermission(String value) {
        super(value);
    }

    public int getAccess() {
        return getIntValue();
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
