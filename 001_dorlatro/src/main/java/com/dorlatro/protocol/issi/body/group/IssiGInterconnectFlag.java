package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>g-ic (g-ic)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false<br>
 * <br>true = allow interconnect group call
 * doc>
 */
public class IssiGInterconnectFlag
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "g-ic";
    /**
     * The compact name is the same string as the full name, "g-ic", so both forms read
     * identically.
     */
    public final static String COMPACT_FIELD = "g-ic";

    /**
     * The no-argument form yields false, so interconnect group calls are not allowed unless true
     * is given.
     */
    public IssiGInterconnectFlag() { super(false); }
    public IssiGInterconnectFlag(boolean value) { super(value); }
    public IssiGInterconnectFlag(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
