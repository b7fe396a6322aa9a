/*
 * Integer body attribute for the group interrupt mode; its three named codes double as the bounds,
 * so the minimum and maximum given to the base class are 0 and 2, and the no-argument constructor
 * picks 0.
 */
package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>g-intmode (g-in)</h3>
 * Datatype: Integer<br>
 * Range: 0 = no interrupts allowed, 1 = allowed depending on subscriber priority,<br>
 *        2 = always allowed<br>
 * Default: 0<br>
 * doc>
 */
public class IssiGInterruptMode
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "g-intmode";
    public final static String COMPACT_FIELD = "g-in";
    /**
     * 0 means no interrupts, 1 allows them depending on subscriber priority, 2 always allows them;
     * adding a code above 2 also means changing getMaxValue, which returns ALLOWED_ALWAYS.
     */
    public static final int NOT_ALLOWED = 0;
    public static final int ALLOWED_SU_PRIORITY = 1;
    public static final int ALLOWED_ALWAYS = 2;


    @Override protected int getMinValue() { return NOT_ALLOWED; }
    @Override protected int getMaxValue() { return ALLOWED_ALWAYS; }


    public IssiGInterruptMode()
    {
        super(NOT_ALLOWED);
    }

    public IssiGInterruptMode(int value)
    {
        super(value);
    }

    public IssiGInterruptMode(String value)
    {
        super(value);
    }

    /** Get the mode */
    public int getMode()
    {
        return getIntValue();
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
