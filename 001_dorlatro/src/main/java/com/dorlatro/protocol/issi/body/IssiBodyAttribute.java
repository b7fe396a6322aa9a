/*
 * Base for body attributes: it holds a required, trimmed text value and leaves the full and
 * compact field names, which IssiBody uses as lookup keys, to subclasses.
 */
package com.dorlatro.protocol.issi.body;

/**
 * ISSI message body (<code>%BODY</code> field) attribute
 */
public abstract class IssiBodyAttribute {
    protected String value;
    public IssiBodyAttribute(String value) {
        // Null, empty or whitespace-only text is rejected, so a constructed attribute starts with
        // non-blank text.
        if (value == null || value.trim().isEmpty()) throw new IllegalArgumentException("Value not specified");
        this.value = value.trim();
    }
    public String getValue() {
        return value;
    }
    public abstract String getField();
    public abstract String getCompactField();
}
