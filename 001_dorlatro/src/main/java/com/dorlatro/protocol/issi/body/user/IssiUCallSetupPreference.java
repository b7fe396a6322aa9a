package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Accepts only 0 or 1. Here AVAILABILITY_CHECK is 0, unlike the value 1 used in
 * IssiUAvailabilityCheck.
 */
public class IssiUCallSetupPreference extends IssiBodyIntegerAttribute {
    /**
     * Call set-up preference field.
     */
    public static final String FIELD = "u-prefsetup";
    public static final String COMPACT_FIELD = "u-prf";

    /**
     * Values for availability check.
     */
    public static final int AVAILABILITY_CHECK = 0;
    /**
     * Values for direct call.
     */
    public static final int DIRECT_CALL = 1;
    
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
        return DIRECT_CALL;
    }
    
    /**
     * Constructor: creates a call setup preference object with
     *   the default value to AVAILABILITY_CHECK.
     */
    public IssiUCallSetupPreference() {
        this(AVAILABILITY_CHECK);
    }

    public IssiUCallSetupPreference(int preference) {
        super(preference);
    }

    public IssiUCallSetupPreference(String value) {
        super(value);
    }

    public int getPreference() {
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
