/*
 * Boolean attribute whose text form is strictly 0 or 1, kept in step with a flag that isSet
 * returns.
 */
package com.dorlatro.protocol.issi.body;

/**
 * ISSI message body (<code>%BODY</code> field) boolean attribute
 */
public abstract class IssiBodyBooleanAttribute extends IssiBodyAttribute {
    protected boolean booleanValue;
    public IssiBodyBooleanAttribute(String value) {
        super(value);
        String trimmedValue = value.trim();
        // Compared after trimming, so " 1 " gives true, while "true" or "2" throw
        // IllegalArgumentException.
        if ("0".equals(trimmedValue) || "1".equals(trimmedValue)) {
            booleanValue = "1".equals(trimmedValue);
        } else {
            throw new IllegalArgumentException("Accepting 0 or 1 as boolean attribute");
        }
    }
    public IssiBodyBooleanAttribute(boolean booleanValue) {
        // The text form is built from the flag, so getValue returns "1" or "0".
        super(booleanValue ? "1" : "0");
        this.booleanValue = booleanValue;
    }
    public boolean isSet() {
        return booleanValue;
    }
}
