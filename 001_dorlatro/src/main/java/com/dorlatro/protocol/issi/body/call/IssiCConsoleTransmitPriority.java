/*
 * Wraps the console transmit request priority as an integer body attribute, keyed by a full and a
 * compact field name, and reports 0 to 255 as its bounds to the base class.
 */
package com.dorlatro.protocol.issi.body.call;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>c-consoletransmitrequestpriority (c-ctxrp)</h3>
 * Datatype: Integer<br>
 * Range: 0-255<br>
 * <br>Transmit request priority for calls initiated by the console.
 * doc>
 */
public class IssiCConsoleTransmitPriority
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "c-consoletransmitrequestpriority";
    public final static String COMPACT_FIELD = "c-ctxrp";
    /**
     * These two bounds are what getMinValue and getMaxValue return; 0xff is 255, the largest value
     * one byte holds.
     */
    public static final int MIN_PRIORITY = 0x00;
    public static final int MAX_PRIORITY = 0xff;
    /**
     * The eight named levels step by 0x20 from 0x10, so PRIORITY_n is 0x10 + (n-1)*0x20:
     * PRIORITY_3 is 0x50 (80) and PRIORITY_8 is 0xf0 (240), all within the bounds.
     */
    public static final int PRIORITY_1 = 0x10;
    public static final int PRIORITY_2 = 0x30;
    public static final int PRIORITY_3 = 0x50;
    public static final int PRIORITY_4 = 0x70;
    public static final int PRIORITY_5 = 0x90;
    public static final int PRIORITY_6 = 0xb0;
    public static final int PRIORITY_7 = 0xd0;
    public static final int PRIORITY_8 = 0xf0;


    @Override protected int getMinValue() { return MIN_PRIORITY; }
    @Override protected int getMaxValue() { return MAX_PRIORITY; }


    public IssiCConsoleTransmitPriority(String value)
    {
        // Passes 16 along with the text, which the single-argument string constructors of the
        // other integer attributes do not.
        super(value, 16);
    }

    public IssiCConsoleTransmitPriority(int priority)
    {
        super(priority);
    }

    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }

    /** Get the priority. */
    public int getPriority()
    {
        return getIntValue();
    }
}
