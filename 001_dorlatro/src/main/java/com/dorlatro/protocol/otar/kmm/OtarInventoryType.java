/*
 * Maps the inventory type codes 0 to 11 to constants in both directions: value() gives the wire
 * code, and valueOf(int) turns a received code back into a constant.
 */
package com.dorlatro.protocol.otar.kmm;

/**
 * Inventory types used in OTAR inventory messages.
 *
 */
public enum OtarInventoryType
{
    NULL(0),
    SEND_DATE_TIME(1),
    LIST_ACTIVE_KEYSET_IDS(2),
    LIST_INACTIVE_KEYSET_IDS(3),
    LIST_ACTIVE_KEY_IDS(4),
    LIST_INACTIVE_KEY_IDS(5),
    LIST_KEYSET_TAGGING_INFO(6),
    LIST_UNIQUE_KEY_INFO(7),
    LIST_KEYS_FOR_CSS(8),
    LIST_KEYS_FOR_TG(9),
    LIST_KEYS_FOR_LLID(10),
    LIST_RSI_ITEMS(11);

    /**
     * Code written as the first byte of an inventory response.
     */
    private final int value;

    /**
     * Finds the Enum for the passed in int value. If not found, an IllegalArgumentException will be thrown.
     * 
     * @param value - int value to lookup
     * @return matching enum
     */
    public static OtarInventoryType valueOf(final int value)
    {
        OtarInventoryType e = null;
        // Accepts only codes 0 through 11; for example, 7 gives LIST_UNIQUE_KEY_INFO. This int
        // overload sits beside the enum's built-in valueOf(String).
        if (value == 0)
        {
            e = NULL;
        }
        else if (value == 1)
        {
            e = SEND_DATE_TIME;
        }
        else if (value == 2)
        {
            e = LIST_ACTIVE_KEYSET_IDS;
        }
        else if (value == 3)
        {
            e = LIST_INACTIVE_KEYSET_IDS;
        }
        else if (value == 4)
        {
            e = LIST_ACTIVE_KEY_IDS;
        }
        else if (value == 5)
        {
            e = LIST_INACTIVE_KEY_IDS;
        }
        else if (value == 6)
        {
            e = LIST_KEYSET_TAGGING_INFO;
        }
        else if (value == 7)
        {
            e = LIST_UNIQUE_KEY_INFO;
        }
        else if (value == 8)
        {
            e = LIST_KEYS_FOR_CSS;
        }
        else if (value == 9)
        {
            e = LIST_KEYS_FOR_TG;
        }
        else if (value == 10)
        {
            e = LIST_KEYS_FOR_LLID;
        }
        else if (value == 11)
        {
            e = LIST_RSI_ITEMS;
        }
        else
        {
            // Code that parses a buffer sees this failure as IllegalArgumentException, not as
            // OtarKmmException.
            throw new IllegalArgumentException("Invalid value: " + value);
        }

        return e;
    }

    private OtarInventoryType(final int value)
    {
        this.value = value;
    }

    public int value()
    {
        return this.value;
    }
}
