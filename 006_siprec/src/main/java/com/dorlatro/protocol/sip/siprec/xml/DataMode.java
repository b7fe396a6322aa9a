package com.dorlatro.protocol.sip.siprec.xml;

/**
 * SIPREC metadata data mode: a complete snapshot or a partial update.
 */
public enum DataMode {

    COMPLETE("complete"),
    PARTIAL("partial");

    private final String value;

    DataMode(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static DataMode fromValue(String v) {
        for (DataMode c : DataMode.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
