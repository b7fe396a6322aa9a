package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/**
 * Boolean attribute whose no-argument default is false, which the constructor comment calls
 * simplex.
 */
public class IssiUDuplexity extends IssiBodyBooleanAttribute {
    /**
     * Duplexity field.
     */
    public static final String FIELD = "u-dup";
    public static final String COMPACT_FIELD = "u-d";

    /**
     * Constructor: creates a Duplexity default false (simplex).
     */
    public IssiUDuplexity() {
        super(false);
    }

    /**
     * Constructor.
     */
    public IssiUDuplexity(boolean booleanValue) {
        super(booleanValue);
    }

    public IssiUDuplexity(String value) {
        super(value);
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
