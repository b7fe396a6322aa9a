/*
 * Manufacturer-specific attribute whose field name is a prefix followed by a two-character
 * manufacturer id and any further text. The constructor accepts the name in either long or compact
 * form and checks it against the subclass prefixes. It then derives the other form by swapping the
 * prefix, so getField and getCompactField both have values for IssiBody's two lookup maps.
 */
package com.dorlatro.protocol.issi.body;

/**
 * ISSI message body (<code>%BODY</code> field) manufacturer attribute
 */
public abstract class IssiBodyManufacturerAttribute extends IssiBodyAttribute {
    protected String field;
    protected String compactField;
    protected abstract String getFieldPrefix();
    protected abstract String getCompactFieldPrefix();
    public IssiBodyManufacturerAttribute(String eitherField, String value) {
        super(value);
        if (eitherField == null || eitherField.isEmpty()) throw new IllegalArgumentException("Manufacturer specific field not specified");
        String prefix = getFieldPrefix();
        String compactPrefix = getCompactFieldPrefix();
        // The long prefix is tested first. With long prefix P and compact prefix C, "PAB" stores
        // field "PAB" and compact field "CAB", and "CAB" yields the same pair.
        if (eitherField.startsWith(prefix)) {
            // At least two characters must follow the prefix so that getManufacturerId can take
            // them.
            if (eitherField.length() < prefix.length() + 2) throw new IllegalArgumentException("Bad manufacturer specific field: " + eitherField);
            // field is in 'long' form
            field = eitherField;
            compactField = compactPrefix + eitherField.substring(prefix.length());
        } else if (eitherField.startsWith(compactPrefix)) {
            // field is in 'compact' form
            if (eitherField.length() < compactPrefix.length() + 2) throw new IllegalArgumentException("Bad manufacturer specific field: " + eitherField);
            field = prefix + eitherField.substring(compactPrefix.length());
            compactField = eitherField;
        } else {
            // A name that matches neither prefix is rejected.
            throw new IllegalArgumentException("Bad manufacturer specific field: " + eitherField);
        }
    }
    public String getManufacturerId() {
        // Reads the id from the long form: for "PAB9" with prefix P it returns "AB".
        int beginIdx = getFieldPrefix().length();
        return field.substring(beginIdx, beginIdx + 2);
    }
    @Override
    public String getField() {
        return field;
    }
    @Override
    public String getCompactField() {
        return compactField;
    }
}
