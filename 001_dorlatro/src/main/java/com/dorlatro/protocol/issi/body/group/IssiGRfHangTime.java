package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>g-rfhangt (g-h)</h3>
 * Group RF hang time.<br>
 * Datatype: Integer<br>
 * Range: 0-32767 (compact 4 hex digits)<br>
 * Default: 0<br>
 * <br>0 = transition to trunked
 * doc>
 */
public class IssiGRfHangTime
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "g-rfhangt";
    public final static String COMPACT_FIELD = "g-h";
    /**
     * The range is 0..0x7fff (0..32767), the largest value that fits four hex digits with the top
     * bit clear.
     */
    public static final int MIN_TIME = 0;
    public static final int MAX_TIME = 0x7fff;


    @Override protected int getMinValue() { return MIN_TIME; }
    @Override protected int getMaxValue() { return MAX_TIME; }


    /**
     * The default MIN_TIME is 0, so a default instance reports isTransitionTrunked as true.
     */
    public IssiGRfHangTime()
    {
        super(MIN_TIME);
    }

    public IssiGRfHangTime(int value)
    {
        super(value);
    }

    public IssiGRfHangTime(String value)
    {
        super(value);
    }


    /** Get the time */
    public int getTime()
    {
        return getIntValue();
    }

    /** Tell whether this implies transition to trunked mode. */
    public boolean isTransitionTrunked()
    {
        // Only exactly 0 means transition to trunked. Any positive hang time, even 1, returns
        // false.
        return getIntValue() == 0;
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
