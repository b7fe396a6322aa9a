/*
 * Boolean body attribute for the preference flag, keyed by a full and a compact field name; the
 * no-argument constructor gives true, while the boolean and string constructors hand their input
 * to the base class.
 */
package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-pref (c-prf)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: true<br>
 * doc>
 */
public class IssiCPreference
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-pref";
    public final static String COMPACT_FIELD = "c-prf";

    public IssiCPreference() { super(true); }
    public IssiCPreference(boolean value) { super(value); }
    public IssiCPreference(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
