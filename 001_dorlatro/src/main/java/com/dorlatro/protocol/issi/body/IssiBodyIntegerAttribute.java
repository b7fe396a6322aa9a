/*
 * Integer attribute that parses its text in a given radix and checks the result against bounds
 * each subclass supplies through getMinValue and getMaxValue. Both the text constructor and the
 * int constructor end in validate, so an out-of-range value throws instead of producing an object.
 */
package com.dorlatro.protocol.issi.body;

/**
 * ISSI message body (<code>%BODY</code> field) integer attribute
 */
public abstract class IssiBodyIntegerAttribute extends IssiBodyAttribute {
    protected int intValue;
    protected int radix;
    protected abstract int getMinValue();
    protected abstract int getMaxValue();
    private void validate(int intValue) {
        // Both bounds are inclusive: with bounds 0 and 7, 7 passes and 8 throws.
        if (intValue < getMinValue()  ||  intValue > getMaxValue()) throw new IllegalArgumentException("Out of range: " + intValue + ". Accepting [" + getMinValue() + ".." + getMaxValue() + "]");
    }
    public IssiBodyIntegerAttribute(String value, int radix) {
        super(value);
        this.radix = radix;
        try {
            // parse the trimmed value kept by the base class
            intValue = Integer.parseInt(this.value, radix);
        } catch (NumberFormatException e) {
            // Parse failures are rethrown as IllegalArgumentException. For example, "1F" with
            // radix 16 gives 31, but with radix 10 it fails here.
            throw new IllegalArgumentException("Bad format: " + value + ", expecting integer in radix " + radix);
        }
        validate(intValue);
    }
    public IssiBodyIntegerAttribute(String value) {
        this(value, 10);
    }
    public IssiBodyIntegerAttribute(int intValue) {
        // The text built here is decimal, and validate runs after the text is set but before
        // intValue is stored.
        super(Integer.toString(intValue));
        this.radix = 10;
        validate(intValue);
        this.intValue = intValue;
    }
    public int getIntValue() {
        return intValue;
    }
    public int getRadix() {
        return radix;
    }
}
