package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Only two values are accepted, 0 and 1. Any other type is outside the bounds below.
 */
public class IssiUAuthenticationType extends IssiBodyIntegerAttribute {
    /**
     * Authentication type field.
     */
    public static final String FIELD = "u-authtype";
    public static final String COMPACT_FIELD = "u-at";

    /**
     * Values for not authenticating.
     */
    public static final int NO_AUTHENTICATION = 0;
    /**
     * Values for link layer authentication.
     */
    public static final int LINK_LAYER_AUTHENTICATION = 1;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return NO_AUTHENTICATION;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        return LINK_LAYER_AUTHENTICATION;
    }
    
    /**
     * Constructor: creates an authentication type object with
     *   the default value to LINK_LAYER_AUTHENTICATION.
     */
    public IssiUAuthenticationType() {
        this(LINK_LAYER_AUTHENTICATION);
    }

    public IssiUAuthenticationType(int type) {
        super(type);
    }

    public IssiUAuthenticationType(String value) {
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
