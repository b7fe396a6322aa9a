package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>g-ccsetupT (g-c)</h3>
 * Group confirmed call setup time.<br>
 * Datatype: Integer<br>
 * Range: 0-32767 (compact 4 hex digits)<br>
 * Default: 0<br>
 * <br>0 = unconfirmed group call, 7FFF = confirmed group call.
 * doc>
 */
public class IssiGConfirmedCallSetupTime
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "g-ccsetupT";
    public final static String COMPACT_FIELD = "g-c";
    /**
     * The range is 0..0x7fff (0..32767). UNCONFIRMED_TIME equals MIN_TIME and CONFIRMED_TIME
     * equals MAX_TIME.
     */
    public static final int MIN_TIME = 0x0000;
    public static final int MAX_TIME = 0x7fff;
    public static final int UNCONFIRMED_TIME = 0;
    public static final int CONFIRMED_TIME = 0x7fff;


    @Override protected int getMinValue() { return MIN_TIME; }
    @Override protected int getMaxValue() { return MAX_TIME; }


    /**
     * The default is 0, so an attribute built without a value reads as an unconfirmed call.
     */
    public IssiGConfirmedCallSetupTime()
    {
        super(UNCONFIRMED_TIME);
    }

    public IssiGConfirmedCallSetupTime(int value)
    {
        super(value);
    }

    public IssiGConfirmedCallSetupTime(String value)
    {
        super(value);
    }

    /** Get the time */
    public int getTime()
    {
        return getIntValue();
    }

    /** Tell whether the time implies an unconfirmed call.
     */
    public boolean isUnconfirmedCall()
    {
        // Only the two end values are classified. A time such as 100 makes both isUnconfirmedCall
        // and isConfirmedCall return false.
        return getIntValue() == UNCONFIRMED_TIME;
    }

    /** Tell whether the time implies a confirmed call.
     */
    public boolean isConfirmedCall()
    {
        return getIntValue() == CONFIRMED_TIME;
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
