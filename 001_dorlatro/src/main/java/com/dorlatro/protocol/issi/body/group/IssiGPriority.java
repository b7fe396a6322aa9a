/*
 * Integer body attribute for group call priority, with bounds 1 to 10 given to the base class; it
 * has no no-argument constructor, so every instance needs an explicit value.
 */
package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>g-pri (g-p)</h3>
 * Datatype: Integer<br>
 * Range: 1-10<br>
 * <br>Group call priority
 * doc>
 */
public class IssiGPriority
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "g-pri";
    public final static String COMPACT_FIELD = "g-p";
    /**
     * 0xa is 10, and the minimum is 1, so 0 lies below the allowed range.
     */
    public static final int MIN_PRIORITY = 0x1;
    public static final int MAX_PRIORITY = 0xa;


    @Override protected int getMinValue() { return MIN_PRIORITY; }
    @Override protected int getMaxValue() { return MAX_PRIORITY; }


    public IssiGPriority(int value)
    {
        super(value);
    }

    public IssiGPriority(String value)
    {
        super(value);
    }

    /** Get the priority */
    public int getPriority()
    {
        return getIntValue();
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
