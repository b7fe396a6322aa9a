package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>g-ecap (g-ec)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: true<br>
 * <br>true = group emergency capable
 * doc>
 */
public class IssiGEmergencyCapable
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "g-ecap";
    public final static String COMPACT_FIELD = "g-ec";

    /**
     * The no-argument form yields true, the documented default. The group counts as emergency
     * capable unless false is given.
     */
    public IssiGEmergencyCapable() { super(true); }
    public IssiGEmergencyCapable(boolean value) { super(value); }
    public IssiGEmergencyCapable(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
