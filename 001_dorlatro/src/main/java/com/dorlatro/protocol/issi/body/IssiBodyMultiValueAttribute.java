/*
 * Attribute that can carry several values for one field. IssiBody merges later attributes with the
 * same field into the first one through addValue.
 */
package com.dorlatro.protocol.issi.body;

import java.util.LinkedList;
import java.util.List;

/**
 * ISSI message body (<code>%BODY</code> field) multi-value attribute
 */
public abstract class IssiBodyMultiValueAttribute extends IssiBodyAttribute {

    protected List<String> valueList = new LinkedList<String>();

    public IssiBodyMultiValueAttribute(String value) {
        super(value);
        // The list stores the argument as passed, while getValue keeps the trimmed text of this
        // first value.
        valueList.add(value);
    }
    
    public List<String> getValues() {
        return valueList;
    }
    
    public void addValue(String value) {
        // Appends without validation or de-duplication, and getValues returns this same live list.
        valueList.add(value);
    }

}
