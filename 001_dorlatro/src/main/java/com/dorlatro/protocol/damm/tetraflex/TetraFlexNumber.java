package com.dorlatro.protocol.damm.tetraflex;

import java.nio.charset.StandardCharsets;

/**
 * User number as the TetraFlex log API sends it (16 bytes): the number of
 * digits (1 byte), then up to 15 ASCII digits ('0'-'9', '*', '#', '+').
 */
public class TetraFlexNumber {
    private static final int PACKET_LEN = 16;
    private static final String DIGITS = "0123456789*#+";

    public TetraFlexNumber(byte[] buffer) throws TetraFlexException {
        if (buffer.length != PACKET_LEN) {
            throw new TetraFlexException("Wrong number of bytes in buffer - is it a TetraFlex number?");
        }
        int len = buffer[0] & 0xFF;
        if (len > PACKET_LEN - 1) {
            throw new TetraFlexException("Too many digits in TetraFlex number: " + len);
        }
        this.number = new String(buffer, 1, len, StandardCharsets.US_ASCII);
        for (int i = 0; i < len; i++) {
            if (DIGITS.indexOf(number.charAt(i)) < 0) {
                throw new TetraFlexException("Not a digit in TetraFlex number: " + number);
            }
        }
    }

    /**
     * @return the digits (empty if the party has no number)
     */
    public String getNumber() {
        return number;
    }

    @Override
    public String toString() {
        return number;
    }

    private String number;
}
