/*
 * Carries a manufacturer-specific group field, giving the full prefix g-man and the compact prefix
 * g-m to the manufacturer base class, which its one constructor passes the field name and value
 * together.
 */
package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyManufacturerAttribute;

/** <doc
 * <h3>g-man (g-m)</h3>
 * Datatype: Manufacturer-specific values<br>
 * <br>Generic form for manufacturer-specific fields.
 * doc>
 */
public class IssiGManufacturerSpecific
    extends IssiBodyManufacturerAttribute
{
    public final static String FIELD_PREFIX = "g-man";
    public final static String COMPACT_FIELD_PREFIX = "g-m";

    @Override protected String getFieldPrefix() { return FIELD_PREFIX; }
    @Override protected String getCompactFieldPrefix() { return COMPACT_FIELD_PREFIX; }


    public IssiGManufacturerSpecific(String field, String value)
    {
        super(field, value);
    }
}
