package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An OTAR Modify Keyset Attributes Command.
 */
public class OtarModifyKeysetAttributesCommand {

    /**
     * This is the minimum buffer length accepted before parsing. The true length is one count byte
     * plus the sizes of the Keyset Attributes Blocks.
     */
    private static final int PACKET_LEN = 7;

    private OtarKeysetAttributesBlock[] keysetAttributesBlocks;

    /**
     * Instantiate a Modify Keyset Attributes Command with content
     * provided in an existing buffer.
     *
     * @param rawBytes The buffer containing the data for
     *                 the Modify Keyset Attributes
     *                 Command.
     * @throws OtarKmmException If there is insufficient or
     *                          invalid data remaining in the
     *                          buffer for the fields of the
     *                          Modify Keyset Attributes
     *                          Command.
     */
    public OtarModifyKeysetAttributesCommand(byte[] rawBytes) throws OtarKmmException {
        if (rawBytes.length < PACKET_LEN) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Modify Keyset Attributes Command?");
        }

        int byteIdx = 0;
        // The leading byte gives the number of blocks that follow, 0 to 255. Each block is parsed
        // at the running offset and advances it by its own size.
        int kabCnt = rawBytes[byteIdx++] & 0xFF;
        keysetAttributesBlocks = new OtarKeysetAttributesBlock[kabCnt];
        for (int idx=0; idx<kabCnt; ++idx) {
            keysetAttributesBlocks[idx] = new OtarKeysetAttributesBlock(rawBytes, byteIdx);
            byteIdx += keysetAttributesBlocks[idx].size();
        }
    }

    /**
     * Instantiate an empty Modify Keyset Attributes Command.
     */
    public OtarModifyKeysetAttributesCommand() {
        // Starts with one default block, so the command meets the setter's rule of at least one.
        keysetAttributesBlocks = new OtarKeysetAttributesBlock[1];
        for (int idx=0; idx<keysetAttributesBlocks.length; ++idx) {
            keysetAttributesBlocks[idx] = new OtarKeysetAttributesBlock();
        }
    }

    /**
     * Return this Modify Keyset Attributes Command as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Modify
     *         Keyset Attributes Command.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        // One byte for the block count. The total only sets the stream's initial capacity.
        int byteCnt=1;

        for (int idx=0; idx<keysetAttributesBlocks.length; ++idx) {
            byteCnt += keysetAttributesBlocks[idx].size();
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        // Only the low byte of the array length is written.
        byteStream.write(keysetAttributesBlocks.length & 0xFF);

        for (int idx=0; idx<keysetAttributesBlocks.length; ++idx) {
            // OutputStream.write(byte[]) declares IOException, but a ByteArrayOutputStream never
            // throws it.
            try {
                byteStream.write(keysetAttributesBlocks[idx].asBytes());
            } catch (IOException ignored) {
            }
        }

        return byteStream.toByteArray();
    }

    /**
     * @return An array of Keyset Attributes Blocks.
     */
    public OtarKeysetAttributesBlock[] getKeysetAttributesBlocks() {
        return keysetAttributesBlocks;
    }

    /**
     * @param keysetAttributesBlocks An array of Keyset
     *                               Attributes Blocks.
     */
    public void setKeysetAttributesBlocks(OtarKeysetAttributesBlock[] keysetAttributesBlocks) {
        if (keysetAttributesBlocks == null || keysetAttributesBlocks.length < 1) {
            throw new IllegalArgumentException("One Key Attributes Block is mandatory");
        } else {
            // Stored without copying, so the caller's array stays shared.
            this.keysetAttributesBlocks = keysetAttributesBlocks;
        }
    }

}
