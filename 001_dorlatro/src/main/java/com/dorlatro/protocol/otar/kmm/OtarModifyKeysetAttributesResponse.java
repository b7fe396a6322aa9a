package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An OTAR Modify Keyset Attributes Response.
 */
public class OtarModifyKeysetAttributesResponse {

    /**
     * This is the minimum buffer length accepted before parsing. A parse needs one count byte
     * followed by that many Keyset Status Blocks.
     */
    private static final int PACKET_LEN = 3;

    private OtarKeysetStatusBlock[] keysetStatusBlocks;

    /**
     * Instantiate a Modify Keyset Attributes Response with content
     * provided in an existing buffer.
     *
     * @param rawBytes The buffer containing the data for
     *                 the Modify Keyset Attributes
     *                 Response.
     * @throws OtarKmmException If there is insufficient or
     *                          invalid data remaining in the
     *                          buffer for the fields of the
     *                          Modify Keyset Attributes
     *                          Response.
     */
    public OtarModifyKeysetAttributesResponse(byte[] rawBytes) throws OtarKmmException {
        if (rawBytes.length < PACKET_LEN) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Modify Keyset Attributes Response?");
        }

        int byteIdx = 0;
        // The leading byte counts the Keyset Status Blocks, 0 to 255. Each is parsed at the
        // running offset, which grows by that block's size.
        int kabCnt = rawBytes[byteIdx++] & 0xFF;
        keysetStatusBlocks = new OtarKeysetStatusBlock[kabCnt];
        for (int idx=0; idx<kabCnt; ++idx) {
            keysetStatusBlocks[idx] = new OtarKeysetStatusBlock(rawBytes, byteIdx);
            byteIdx += keysetStatusBlocks[idx].size();
        }
    }

    /**
     * Instantiate an empty Modify Keyset Attributes Response.
     */
    public OtarModifyKeysetAttributesResponse() {
        // Starts with one default block, matching the setter's rule of at least one.
        keysetStatusBlocks = new OtarKeysetStatusBlock[1];
        for (int idx=0; idx<keysetStatusBlocks.length; ++idx) {
            keysetStatusBlocks[idx] = new OtarKeysetStatusBlock();
        }
    }

    /**
     * Return this Modify Keyset Attributes Response as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Modify
     *         Keyset Attributes Response.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        int byteCnt=PACKET_LEN;

        // This only sizes the stream's initial buffer, which grows as needed, so the written
        // length does not depend on it.
        byteCnt += (keysetStatusBlocks.length-1)*keysetStatusBlocks[0].size();
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        byteStream.write(keysetStatusBlocks.length & 0xFF);

        for (int idx=0; idx<keysetStatusBlocks.length; ++idx) {
            try {
                // OutputStream.write(byte[]) declares IOException, but a ByteArrayOutputStream
                // never throws it.
                byteStream.write(keysetStatusBlocks[idx].asBytes());
            } catch (IOException ignored) {
            }
        }

        return byteStream.toByteArray();
    }

    /**
     * @return An array of Keyset Status Blocks.
     */
    public OtarKeysetStatusBlock[] getKeysetStatusBlocks() {
        return keysetStatusBlocks;
    }

    /**
     * @param keysetStatusBlocks An array of Keyset
     *                           Status Blocks.
     */
    public void setKeysetStatusBlocks(OtarKeysetStatusBlock[] keysetStatusBlocks) {
        if (keysetStatusBlocks == null || keysetStatusBlocks.length < 1) {
            throw new IllegalArgumentException("One Key Status Block is mandatory");
        } else {
            // Stored without copying, so the caller's array stays shared.
            this.keysetStatusBlocks = keysetStatusBlocks;
        }
    }

}
