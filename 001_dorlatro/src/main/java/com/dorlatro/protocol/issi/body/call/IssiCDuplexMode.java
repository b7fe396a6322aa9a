/*
 * Boolean body attribute for the duplex flag, keyed by a full and a compact field name; the
 * no-argument constructor gives true, while the boolean and string constructors hand their input
 * to the base class.
 */
package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-duplex (c-d)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: true<br>
 * doc>
 */
public class IssiCDuplexMode
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-duplex";
    public final static String COMPACT_FIELD = "c-d";

    public IssiCDuplexMode() { super(true); }
    public IssiCDuplexMode(boolean value) { super(value); }
    public IssiCDuplexMode(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
