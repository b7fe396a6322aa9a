package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Integer attribute limited to 0 to 2 by the bounds below.
 */
public class IssiUAuthenticationPolicy extends IssiBodyIntegerAttribute {
    /**
     * Authentication policy field.
     */
    public static final String FIELD = "u-authpol";
    public static final String COMPACT_FIELD = "u-apo";

    /**
     * Values for authentication policy.
     */
    public static final int RFSS_MAY_AUTHENTICATE = 0;
    public static final int RFSS_SHALL_AUTHENTICATE = 1;
    public static final int RFSS_MUST_AUTHENTICATE = 2;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return RFSS_MAY_AUTHENTICATE;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        return RFSS_MUST_AUTHENTICATE;
    }
    
    /**
     * Constructor: creates an authentication policy object with
     *   the default value to RFSS_MAY_AUTHENTICATE.
     */
    public IssiUAuthenticationPolicy() {
        this(RFSS_MAY_AUTHENTICATE);
    }

    public IssiUAuthenticationPolicy(int policy) {
        super(policy);
    }

    public IssiUAuthenticationPolicy(String value) {
        super(value);
    }

    public int getPolicy() {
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
