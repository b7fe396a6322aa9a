package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-incallroaming (c-icr)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false<br>
 * <br>true = in-call roaming
 * doc>
 */
public class IssiCIncallRoaming
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-incallroaming";
    public final static String COMPACT_FIELD = "c-icr";

    /**
     * The no-argument form yields false, the documented default. There is no in-call roaming
     * unless true is passed explicitly.
     */
    public IssiCIncallRoaming() { super(false); }
    public IssiCIncallRoaming(boolean value) { super(value); }
    public IssiCIncallRoaming(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
