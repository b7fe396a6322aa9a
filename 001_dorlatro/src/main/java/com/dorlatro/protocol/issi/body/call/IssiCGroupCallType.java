/*
 * Boolean body attribute for the group call type flag, keyed by a full and a compact field name;
 * the no-argument constructor gives false, while the boolean and string constructors hand their
 * input to the base class.
 */
package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-groupcalltype (c-gct)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false<br>
 * doc>
 */
public class IssiCGroupCallType
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-groupcalltype";
    public final static String COMPACT_FIELD = "c-gct";

    public IssiCGroupCallType() { super(false); }
    public IssiCGroupCallType(boolean value) { super(value); }
    public IssiCGroupCallType(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
