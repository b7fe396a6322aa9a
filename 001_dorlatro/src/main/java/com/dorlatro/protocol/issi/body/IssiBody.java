/*
 * Holds the attributes of a message body under two keys each: the full field name and, separately,
 * the compact field name, both lowercased. addAttribute either merges values into an existing
 * multi-value attribute or stores the attribute in both maps. getAttribute tries the full-name map
 * first and falls back to the compact one. addAttribute and clear keep the two maps in step.
 */
package com.dorlatro.protocol.issi.body;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * ISSI message body (<code>%BODY</code> field)
 */
public class IssiBody {
    /**
     * Insertion-ordered, so getAttributes lists attributes in the order they were first added, and
     * replacing a key keeps its original position.
     */
    protected Map<String, IssiBodyAttribute> attributesMap = new LinkedHashMap<String, IssiBodyAttribute>();
    protected Map<String, IssiBodyAttribute> compactAttributesMap = new LinkedHashMap<String, IssiBodyAttribute>();
    public void addAttribute(IssiBodyAttribute attribute) {
        if (attribute == null) throw new IllegalArgumentException("Attribute not specified");
        IssiBodyAttribute existingAttribute = getAttribute(attribute.getField());
        // A multi-value attribute found by either its full or its compact name absorbs the new
        // values. The cast on the next lines requires the incoming attribute to be multi-value
        // too.
        if (existingAttribute != null  &&  existingAttribute instanceof IssiBodyMultiValueAttribute) {
            IssiBodyMultiValueAttribute existingMultiValue = (IssiBodyMultiValueAttribute) existingAttribute;
            IssiBodyMultiValueAttribute newMultiValue = (IssiBodyMultiValueAttribute) attribute;
            for (String value : newMultiValue.getValues()) {
                existingMultiValue.addValue(value);
            }
        } else {
            // Any other match is overwritten in both maps, so the last single-value attribute
            // added for a field wins.
            attributesMap.put(attribute.getField().toLowerCase(), attribute);
            compactAttributesMap.put(attribute.getCompactField().toLowerCase(), attribute);
        }
    }
    public IssiBodyAttribute getAttribute(String field) {
        IssiBodyAttribute attribute = attributesMap.get(field.toLowerCase());
        if (attribute == null) attribute = compactAttributesMap.get(field.toLowerCase());
        return attribute;
    }
    public IssiBodyAttribute[] getAttributes() {
        // Only the full-name map is read, so each attribute appears once even though it is stored
        // under two keys.
        return attributesMap.values().toArray(new IssiBodyAttribute[0]);
    }
    public void clear() {
        attributesMap.clear();
        compactAttributesMap.clear();
    }
}
