package com.dorlatro.protocol.otar.kmm;

import java.util.Arrays;

/**
 * An OTAR Message Indicator Block.
 */
public class OtarMessageIndicatorBlock {

    /**
     * The fixed header is one algorithm byte and a two-byte Key-Id. When present, the Message
     * Indicator follows as MI_LEN bytes, so a block is either 3 or 12 bytes long.
     */
    private static final int PACKET_LEN = 3;

    public static final int MI_LEN = 9;

    private OtarAlgorithmId algId;
    private int keyId;
    /**
     * This is always either empty or exactly MI_LEN long. Every assignment keeps to that, and
     * asBytes relies on it.
     */
    private byte[] mi;

    /**
     * @return The length of this Message Indicator Block in bytes.
     */
    public int size() { return PACKET_LEN + mi.length; }

    /**
     * Instantiate an Message Indicator Block with content
     * provided in an existing buffer. Message Indicator
     * data is present.
     *
     * @param rawBytes The buffer containing the packed
     *                 Message Indicator Block.
     * @param offset The byte offset of the start of the
     *               Message Indicator Block in the buffer
     * @throws OtarKmmException If there is insufficient data
     *                          remaining in the buffer for
     *                          the fields of the Message
     *                          Indicator Block.
     */
    public OtarMessageIndicatorBlock(byte[] rawBytes, int offset)
        throws OtarKmmException {
        this(rawBytes, offset, true);
    }

    /**
     * Instantiate an Message Indicator Block with content
     * provided in an existing buffer.
     *
     * @param rawBytes The buffer containing the packed
     *                 Message Indicator Block.
     * @param offset The byte offset of the start of the
     *               Message Indicator Block in the buffer
     * @param hasMi If true then Message Indicator data
     *              is present.
     * @throws OtarKmmException If there is insufficient data
     *                          remaining in the buffer for
     *                          the fields of the Message
     *                          Indicator Block.
     */
    public OtarMessageIndicatorBlock(byte[] rawBytes, int offset, boolean hasMi)
        throws OtarKmmException {

        // The Message Indicator counts towards the required length only when hasMi is set. Without
        // it 3 bytes suffice; with it 12 are needed.
        if (rawBytes.length - offset < PACKET_LEN + (hasMi ? MI_LEN : 0)) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Message Indicator block?");
        }

        int byteIdx = offset;
        algId = OtarAlgorithmId.valueOf(rawBytes[byteIdx++] & 0xFF);
        // The Key-Id is big-endian: the bytes 0x01 0x02 give 258.
        keyId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
        byteIdx += 2;
        mi = (hasMi) ? new byte[MI_LEN] : new byte[0];
        if (hasMi) {
            System.arraycopy(rawBytes, byteIdx, mi, 0, MI_LEN);
        }
    }

    /**
     * Instantiate an empty Message Indicator Block.
     */
    public OtarMessageIndicatorBlock() {
        this(true);
    }

    /**
     * Instantiate an empty Message Indicator Block.
     */
    public OtarMessageIndicatorBlock(boolean hasMi) {
        algId = OtarAlgorithmId.CLEAR;
        keyId = 0;
        if (hasMi) {
            mi = new byte[MI_LEN];
            Arrays.fill(mi, (byte)0);
        } else {
            mi = new byte[0];
        }
    }

    /**
     * Return this Message Indicator Block as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Message
     *         Indicator Block.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        byte[] bb = new byte[PACKET_LEN + mi.length];

        int byteIdx = 0;
        bb[byteIdx++] = (byte)(algId.value() & 0xFF);
        // Only the low 16 bits of keyId are written, so 0x10102 packs as 0x01 0x02.
        bb[byteIdx++] = (byte)((keyId >> 8) & 0xFF);
        bb[byteIdx++] = (byte)(keyId & 0xFF);
        // A length above the 3-byte header means mi holds exactly MI_LEN bytes, since it never has
        // any other non-zero length.
        if (bb.length > 3) {
            System.arraycopy(mi, 0, bb, byteIdx, MI_LEN);
        }

        return bb;
    }

    /**
     * @return The Algorithm ID to be used with the TEK.
     */
    public OtarAlgorithmId getAlgId() {
        return algId;
    }

    /**
     * @param algId The Algorithm ID to be used with the TEK.
     */
    public void setAlgId(OtarAlgorithmId algId) {
        this.algId = algId;
    }

    /**
     * @return The Key-Id to be used with the TEK.
     */
    public int getKeyId() {
        return keyId;
    }

    /**
     * @param keyId The Key-Id to be used with the TEK.
     */
    public void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    /**
     * @return The 9-byte Message Indicator data, or an empty
     * array if no Message Indicator is present.
     */
    public byte[] getMi() {
        // Returns the internal array, so changes made by the caller alter this block.
        return mi;
    }

    /**
     * @param mi The 9-byte Message Indicator data. If fewer than
     * 9 bytes are given, the Message Indicator is cleared.
     */
    public void setMi(byte[] mi) {
        // Only the first MI_LEN bytes are copied. A null or shorter array leaves an empty Message
        // Indicator, and size() drops to 3.
        if (mi != null && mi.length >= MI_LEN) {
            this.mi = new byte[MI_LEN];
            System.arraycopy(mi, 0, this.mi, 0, MI_LEN);
        } else {
            this.mi = new byte[0];
        }
    }

}
