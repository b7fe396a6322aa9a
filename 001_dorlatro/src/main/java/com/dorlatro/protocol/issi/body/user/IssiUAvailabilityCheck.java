package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * The accepted range is 1 to 3, so 0 is below the minimum. IssiUCallSetupPreference uses 0 for its
 * own AVAILABILITY_CHECK, so constants from the two classes are not interchangeable.
 */
public class IssiUAvailabilityCheck extends IssiBodyIntegerAttribute {
    /**
     * Call set-up type field.
     */
    public static final String FIELD = "u-availcheck";
    public static final String COMPACT_FIELD = "u-ac";

    /**
     * Values for availability check.
     */
    public static final int AVAILABILITY_CHECK = 1;
    /**
     * Values for direct call.
     */
    public static final int DIRECT_CALL = 2;
    /**
     * Value for both availability check and direct call.
     */
    public static final int AVAILABILITY_CHECK_AND_DIRECT_CALL = 3;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return AVAILABILITY_CHECK;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        // 3 equals AVAILABILITY_CHECK | DIRECT_CALL (1 | 2), so the top value combines the other
        // two.
        return AVAILABILITY_CHECK_AND_DIRECT_CALL;
    }
    
    /**
     * Constructor: creates a availability check object with
     *   the default value to AVAILABILITY_CHECK_AND_DIRECT_CALL.
     */
    public IssiUAvailabilityCheck() {
        this(AVAILABILITY_CHECK_AND_DIRECT_CALL);
    }

    public IssiUAvailabilityCheck(int access) {
        super(access);
    }

    public IssiUAvailabilityCheck(String value) {
        super(value);
    }

    public int getType() {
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
