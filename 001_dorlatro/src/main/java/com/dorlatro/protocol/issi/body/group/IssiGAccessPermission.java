package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>g-access (g-as)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: true<br>
 * <br>Group call access permission
 * doc>
 */
public class IssiGAccessPermission
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "g-access";
    public final static String COMPACT_FIELD = "g-as";

    /**
     * The no-argument form yields true, the documented default. Group call access is granted
     * unless false is passed explicitly.
     */
    public IssiGAccessPermission() { super(true); }
    public IssiGAccessPermission(boolean value) { super(value); }
    public IssiGAccessPermission(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
