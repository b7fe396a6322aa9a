package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyBooleanAttribute;

/** <doc
 * <h3>c-protected (c-prot)</h3>
 * Datatype: Boolean<br>
 * Range: True or False<br>
 * Default: false (do not request protected mode)<br>
 * <br>true = request protected mode
 * doc>
 */
public class IssiCProtected
    extends IssiBodyBooleanAttribute
{
    public final static String FIELD = "c-protected";
    public final static String COMPACT_FIELD = "c-prot";

    /**
     * The no-argument form yields false, so protected mode is not requested unless true is passed
     * or parsed.
     */
    public IssiCProtected() { super(false); }
    public IssiCProtected(boolean value) { super(value); }
    public IssiCProtected(String value) { super(value); }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
