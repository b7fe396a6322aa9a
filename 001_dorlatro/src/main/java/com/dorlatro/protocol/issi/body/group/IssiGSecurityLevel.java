package com.dorlatro.protocol.issi.body.group;

import com.dorlatro.protocol.issi.body.IssiBodyIntegerAttribute;

/** <doc
 * <h3>g-sec (g-s)</h3>
 * Datatype: Integer<br>
 * Range: 1-3<br>
 * Default: 3<br>
 * <br>1 = clear mode only<br>
 * 2 = secure mode only<br>
 * 3 = clear and secure mode
 * doc>
 */
public class IssiGSecurityLevel
    extends IssiBodyIntegerAttribute
{
    public final static String FIELD = "g-sec";
    public final static String COMPACT_FIELD = "g-s";
    /**
     * These constants give bounds of 1..3, so 0 is outside them. CLEAR_AND_SECURE is both the
     * maximum and the default.
     */
    public static final int CLEAR_ONLY = 1;
    public static final int SECURE_ONLY = 2;
    public static final int CLEAR_AND_SECURE = 3;


    @Override protected int getMinValue() { return CLEAR_ONLY; }
    @Override protected int getMaxValue() { return CLEAR_AND_SECURE; }


    /**
     * The no-argument form yields 3, clear and secure mode, matching the documented default.
     */
    public IssiGSecurityLevel()
    {
        super(CLEAR_AND_SECURE);
    }

    public IssiGSecurityLevel(int value)
    {
        super(value);
    }

    public IssiGSecurityLevel(String value)
    {
        super(value);
    }

    /** Get the level */
    public int getLevel()
    {
        return getIntValue();
    }


    @Override public String getField() { return FIELD; }
    @Override public String getCompactField() { return COMPACT_FIELD; }
}
