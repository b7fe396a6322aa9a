package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>g-icsecstart (g-ics)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false<br>
 * <br>true = allow security to be started for an interconnect call for this group
 * doc>
 */
public class IssiGInterconnectSecurity
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "g-icsecstart";
    public final static String COMPACT_FIELD = "g-ics";

    /**
     * The no-argument form yields false. Starting security for this group's interconnect calls is
     * not allowed unless true is given.
     */
    public IssiGInterconnectSecurity() { super(false); }
    public IssiGInterconnectSecurity(boolean value) { super(value); }
    public IssiGInterconnectSecurity(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
