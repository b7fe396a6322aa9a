package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-resavail (c-r)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false (no RF resources)<br>
 * <br>true = at least one RF resource is available.
 * doc>
 */
public class IssiCRfResourceAvailability
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-resavail";
    public final static String COMPACT_FIELD = "c-r";

    /**
     * The no-argument form yields false, meaning no RF resource is reported. True claims only that
     * at least one is available.
     */
    public IssiCRfResourceAvailability() { super(false); }
    public IssiCRfResourceAvailability(boolean value) { super(value); }
    public IssiCRfResourceAvailability(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
