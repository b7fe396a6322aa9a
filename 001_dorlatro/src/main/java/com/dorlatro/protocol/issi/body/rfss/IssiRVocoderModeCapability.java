/*
 * Keeps three flags for vocoder modes 0, 1 and 2 and converts them to and from a space-separated
 * list of mode numbers. The flag constructor builds that text with toHexString for the superclass;
 * the text constructor passes the raw string to the superclass, then sets one flag per listed
 * mode.
 */
package com.dorlatro.protocol.issi.body.rfss;

import com.dorlatro.protocol.issi.body.IssiBodyAttribute;

public class IssiRVocoderModeCapability extends IssiBodyAttribute {
    /**
     * Vocoder type capability field.
     */
    public static final String FIELD = "r-vmodecap";
    public static final String COMPACT_FIELD = "r-vmc";

    public static final int FULL_RATE = 0;
    public static final int HALF_RATE = 1;
    public static final int NATIVE = 2;
    
    private boolean fullRateCapable;
    private boolean halfRateCapable;
    private boolean nativeRateCapable;

	/**
	 * Lists the set flags as mode numbers in ascending order with single spaces between and always
	 * ends with one extra space; for example true, false, true gives "0 2 ".
	 */
	public static String toHexString(boolean fullRateCapable, boolean halfRateCapable, boolean nativeRateCapable) {
		StringBuffer sb = new StringBuffer();
		if (fullRateCapable) sb.append("0");
		if (halfRateCapable) {
			if (sb.length() <= 0) sb.append("1");
			else sb.append(" 1");
		}
		if (nativeRateCapable) {
			if (sb.length() <= 0) sb.append("2");
			else sb.append(" 2");
		}
		sb.append(" ");
		return(sb.toString());
	}
	
	/**
	 * Only 0 through 2 pass; any other number throws here, before the switch below is reached.
	 */
	private void validateVocoderMode(int mode) {
        if (mode < 0 || mode > 2) {
            throw new IllegalArgumentException("Accepting mode " + 
            		FULL_RATE + " to " + NATIVE + ", inclusive");
        }
    }


    public IssiRVocoderModeCapability(boolean fullRateCapable, boolean halfRateCapable, boolean nativeRateCapable) {
        super(toHexString(fullRateCapable, halfRateCapable, nativeRateCapable));
        this.fullRateCapable = fullRateCapable;
        this.halfRateCapable = halfRateCapable;
        this.nativeRateCapable = nativeRateCapable;
    }
    
    public IssiRVocoderModeCapability(String value) {
        super(value);
        
        // String.split drops trailing empty pieces, so the trailing space that toHexString writes
        // adds no token; at most three tokens are accepted.
        String[] valueParts = value.split(" ");
        if (valueParts.length <= 0 || valueParts.length > 3) {
        	throw new IllegalArgumentException("Bad site attributes");
        }
        
        // Each token sets one flag and a repeated token is accepted; an empty token from doubled
        // spaces, a non-number or an out-of-range number ends in IllegalArgumentException.
        for (String p : valueParts) {
        	try {
        		int mode = Integer.parseInt(p);
        		validateVocoderMode(mode);
        		switch (mode) {
        		case FULL_RATE: fullRateCapable = true; break;
        		case HALF_RATE: halfRateCapable = true; break;
        		case NATIVE: nativeRateCapable = true; break;
    			default:
    				throw new IllegalArgumentException("Bad vocoder mode: " + p);
        		}
        	} catch (NumberFormatException ex) {
    			throw new IllegalArgumentException("Bad vocoder mode: " + p);
        	}
        }
    }

	public boolean isFullRateCapable() {
		return fullRateCapable;
	}

	public boolean isHalfRateCapable() {
		return halfRateCapable;
	}

	public boolean isNativeRateCapable() {
		return nativeRateCapable;
	}
	
	/*
	 * IssiBodyAttribute methods
	 */
	
    @Override
    public String getField() {
        return FIELD;
    }

    @Override
    public String getCompactField() {
        return COMPACT_FIELD;
    }
}
