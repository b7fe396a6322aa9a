package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/**
 * Priority bounds are 1 to 10. There is no no-argument constructor, so every instance needs an
 * explicit priority or text value.
 */
public class IssiUInterconnectCallPriority extends IssiBodyIntegerAttribute {
    /**
     * Interconnect call priority field.
     */
    public static final String FIELD = "u-icpri";
    public static final String COMPACT_FIELD = "u-icp";

    /**
     * Values for the minimum priority range.
     */
    public static final int MIN_PRIORITY = 1;
    /**
     * Values for the maximum priority range.
     */
    public static final int MAX_PRIORITY = 10;
    
    /**
     * Returns the minimum accepted value.
     */
    @Override
    protected int getMinValue() {
        return MIN_PRIORITY;
    }
    
    /**
     * Returns the maximum accepted value.
     */
    @Override
    protected int getMaxValue() {
        return MAX_PRIORITY;
    }
    
    public IssiUInterconnectCallPriority(int priority) {
        super(priority);
    }

    public IssiUInterconnectCallPriority(String value) {
        super(value);
    }

    public int getPriority() {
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
