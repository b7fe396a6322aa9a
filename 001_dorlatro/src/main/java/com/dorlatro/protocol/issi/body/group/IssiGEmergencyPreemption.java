package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>g-eprempt (g-ep)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: true<br>
 * <br>true = emergency preemption allowed
 * doc>
 */
public class IssiGEmergencyPreemption
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "g-eprempt";
    public final static String COMPACT_FIELD = "g-ep";

    /**
     * The no-argument form yields true, the documented default. Emergency preemption is allowed
     * unless false is given.
     */
    public IssiGEmergencyPreemption() { super(true); }
    public IssiGEmergencyPreemption(boolean value) { super(value); }
    public IssiGEmergencyPreemption(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
