package com.dorlatro.protocol.damm.tetraflex;

/**
 * TETRA Subscriber Identity as the TetraFlex log API sends it (8 bytes,
 * little endian): MCC (16 bits, 10 used), MNC (16 bits, 14 used), SSI (32
 * bits, 24 used). MCC and MNC 0 stand for the own home network.
 */
public class TetraFlexTsi {
    private static final int PACKET_LEN = 8;

    public TetraFlexTsi(byte[] buffer) throws TetraFlexException {
        if (buffer.length != PACKET_LEN) {
            throw new TetraFlexException("Wrong number of bytes in buffer - is it a TetraFlex TSI?");
        }
        this.mcc = (buffer[0] & 0xFF) + ((buffer[1] & 0xFF) << 8);
        this.mnc = (buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8);
        long ssi = (buffer[4] & 0xFF) + ((buffer[5] & 0xFF) << 8)
                + ((buffer[6] & 0xFF) << 16) + ((long) (buffer[7] & 0xFF) << 24);
        if (mcc > 0x3FF || mnc > 0x3FFF || ssi > 0xFFFFFF) {
            throw new TetraFlexException("TSI out of range - MCC " + mcc + ", MNC " + mnc + ", SSI " + ssi);
        }
        this.ssi = (int) ssi;
    }

    public int getMcc() {
        return mcc;
    }

    public int getSsi() {
        return ssi;
    }

    @Override
    public String toString() {
        return mcc + "-" + mnc + "-" + ssi;
    }

    private int mcc;
    private int mnc;
    private int ssi;
}
