/*
 * String body attribute holding a group display alias under a full and a compact field key; the
 * text goes straight to the base class, with no parsing or bounds here.
 */
package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyAttribute;

/** <doc
 * <h3>g-alias (g-als)</h3>
 * Group display alias.<br>
 * Datatype: String<br>
 * doc>
 */
public class IssiGAlias
    extends IssiBodyAttribute
{
    public final static String FIELD = "g-alias";
    public final static String COMPACT_FIELD = "g-als";

    public IssiGAlias(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
