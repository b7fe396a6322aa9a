package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-initrans (c-i)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * <br>true = initial transmitter
 * doc>
 */
public class IssiCInitialTrasmitter
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-initrans";
    public final static String COMPACT_FIELD = "c-i";

    /**
     * There is no no-argument form because the doc gives no default. Every caller must state
     * whether this side is the initial transmitter.
     */
    public IssiCInitialTrasmitter(boolean value) { super(value); }
    public IssiCInitialTrasmitter(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
