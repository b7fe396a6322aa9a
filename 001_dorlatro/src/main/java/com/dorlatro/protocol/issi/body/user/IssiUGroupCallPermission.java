package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Integer attribute whose bounds below span 0 to 3.
 */
public class IssiUGroupCallPermission extends IssiBodyIntegerAttribute {
    /**
     * Group call permission field.
     */
    public static final String FIELD = "u-gcall";
    public static final String COMPACT_FIELD = "u-g";

    /**
     * Values for no permission.
     */
    public static final int NO_PERMISSION = 0;
    /**
     * Values for non-emergency permission.
     */
    public static final int NONEMERGENCY_PERMISSSION = 1;
    /**
     * Values for emergency permission.
     */
    public static final int EMERGENCY_PERMISSION = 2;
    /**
     * 3 equals NONEMERGENCY_PERMISSSION | EMERGENCY_PERMISSION (1 | 2). It is both the upper bound
     * and the no-argument default.
     */
    public static final int NONEMERGENCY_EMERGENCY_PERMISSSION = 3;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return NO_PERMISSION;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        return NONEMERGENCY_EMERGENCY_PERMISSSION;
    }
    
    /**
     * Constructor: creates a Group call permission object with
     *   the default value to NONEMERGENCY_EMERGENCY_PERMISSSION.
     */
    public IssiUGroupCallPermission() {
        this(NONEMERGENCY_EMERGENCY_PERMISSSION);
    }

    public IssiUGroupCallPermission(int permission) {
        super(permission);
    }

    public IssiUGroupCallPermission(String value) {
        super(value);
    }

    public int getPermission() {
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
