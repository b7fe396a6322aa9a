/*
 * Maps each one-byte OTAR KMM message code to an enum constant and back. value() gives the code
 * that packers mask into a byte, and valueOf(int) turns a byte read from a buffer into its
 * constant. The codes are not contiguous, so lookup goes through an explicit chain of branches
 * rather than ordinal arithmetic.
 */
package com.dorlatro.protocol.otar.kmm;

/**
 * The OTAR KMM Message ID
 */
public enum OtarMessageId {

    /**
     * Each constant's argument is its wire code. Codes must stay unique and fit in one byte, since
     * valueOf returns the first match and callers pack values with & 0xFF.
     */
    CAPABILITIES_CMD(0x01),
    CAPABILITIES_RSP(0x02),
    CHANGE_RSI_CMD(0x03),
    CHANGE_RSI_RSP(0x04),
    CHANGEOVER_CMD(0x05),
    CHANGEOVER_RSP(0x06),
    DELAYED_ACK(0x07),
    DELETE_KEY_CMD(0x08),
    DELETE_KEY_RSP(0x09),
    DELETE_KEYSET_CMD(0x0A),
    DELETE_KEYSET_RSP(0x0B),
    HELLO(0x0C),
    INVENTORY_CMD(0x0D),
    INVENTORY_RSP(0x0E),
    KEY_ASSIGNMENT_CMD(0x0F),
    KEY_ASSIGNMENT_RSP(0x10),
    /**
     * Codes jump from 0x10 to 0x13 here and from 0x17 to 0x1D below, and valueOf rejects the
     * skipped values.
     */
    MODIFY_KEY_CMD(0x13),
    MODIFY_KEY_ATTRIBUTES_CMD(0x14),
    MODIFY_KEY_ATTRIBUTES_RSP(0x15),
    NEGATIVE_ACK(0x16),
    NO_SERVICE(0x17),
    REKEY_ACK(0x1D),
    REKEY_CMD(0x1E),
    SET_DATE_TIME(0x1F),
    WARM_START_CMD(0x20),
    ZEROIZE_CMD(0x21),
    ZEROIZE_RSP(0x22),
    DEREGISTRATION_CMD(0x23),
    DEREGISTRATION_RSP(0x24),
    REGISTRATION_CMD(0x25),
    REGISTRATION_RSP(0x26),
    UNABLE_TO_DECRYPT_RSP(0x27);

    /**
     * Wire code, held as an int so callers can mask it into a single unsigned byte.
     */
    private final int value;

    /**
     * Instantiate an OTAR KMM Message ID.
     *
     * @param value The integral value for a single byte long Message ID.
     */
    OtarMessageId (int value) {
        this.value = value;
    }

    /**
     * @return The integral value of this OTAR Message ID.
     */
    public int value() { return value; }

    /**
     * Look up the OTAR Message ID corresponding to an integral value.
     *
     * @param value The integral value for a single byte long Message ID.
     * @return The corresponding OTAR Message ID.
     */
    public static OtarMessageId valueOf(int value) {
        // This overloads the enum's built-in valueOf(String). A constant added above also needs a
        // branch here, or it can be packed but never parsed back.
        OtarMessageId e;

        // Callers pass an unsigned byte from 0 to 255. For example, 0x16 yields NEGATIVE_ACK,
        // while 0x11 or 0 falls through to an unchecked IllegalArgumentException rather than an
        // OtarKmmException.
        if (value == 0x01) e = CAPABILITIES_CMD;
        else if (value == 0x02) e = CAPABILITIES_RSP;
        else if (value == 0x03) e = CHANGE_RSI_CMD;
        else if (value == 0x04) e = CHANGE_RSI_RSP;
        else if (value == 0x05) e = CHANGEOVER_CMD;
        else if (value == 0x06) e = CHANGEOVER_RSP;
        else if (value == 0x07) e = DELAYED_ACK;
        else if (value == 0x08) e = DELETE_KEY_CMD;
        else if (value == 0x09) e = DELETE_KEY_RSP;
        else if (value == 0x0A) e = DELETE_KEYSET_CMD;
        else if (value == 0x0B) e = DELETE_KEYSET_RSP;
        else if (value == 0x0C) e = HELLO;
        else if (value == 0x0D) e = INVENTORY_CMD;
        else if (value == 0x0E) e = INVENTORY_RSP;
        else if (value == 0x0F) e = KEY_ASSIGNMENT_CMD;
        else if (value == 0x10) e = KEY_ASSIGNMENT_RSP;
        else if (value == 0x13) e = MODIFY_KEY_CMD;
        else if (value == 0x14) e = MODIFY_KEY_ATTRIBUTES_CMD;
        else if (value == 0x15) e = MODIFY_KEY_ATTRIBUTES_RSP;
        else if (value == 0x16) e = NEGATIVE_ACK;
        else if (value == 0x17) e = NO_SERVICE;
        else if (value == 0x1D) e = REKEY_ACK;
        else if (value == 0x1E) e = REKEY_CMD;
        else if (value == 0x1F) e = SET_DATE_TIME;
        else if (value == 0x20) e = WARM_START_CMD;
        else if (value == 0x21) e = ZEROIZE_CMD;
        else if (value == 0x22) e = ZEROIZE_RSP;
        else if (value == 0x23) e = DEREGISTRATION_CMD;
        else if (value == 0x24) e = DEREGISTRATION_RSP;
        else if (value == 0x25) e = REGISTRATION_CMD;
        else if (value == 0x26) e = REGISTRATION_RSP;
        else if (value == 0x27) e = UNABLE_TO_DECRYPT_RSP;
        else throw new IllegalArgumentException("Invalid value: " + value);

        return e;
    }

}
