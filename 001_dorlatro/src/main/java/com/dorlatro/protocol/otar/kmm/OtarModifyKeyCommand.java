package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An OTAR Modify Key Command.
 */
public class OtarModifyKeyCommand {

    /**
     * This is the minimum length the parser accepts. The real length depends on the Decryption
     * Instruction Block and on the number and size of Key Item Blocks.
     */
    private static final int PACKET_LEN = 13;

    private OtarDecryptionInstructionBlock decryptionInstructionBlock;
    private int keysetId;
    private OtarKeyItemBlock[] keyItemBlocks;

    /**
     * Instantiate a Modify Key Command with content
     * provided in an existing buffer.
     *
     * @param rawBytes The buffer containing the data for
     *                 the Modify Key Command.
     * @throws OtarKmmException If there is insufficient or
     *                          invalid data remaining in the
     *                          buffer for the fields of the
     *                          Modify Key Command.
     */
    public OtarModifyKeyCommand(byte[] rawBytes) throws OtarKmmException {
        if (rawBytes.length < PACKET_LEN) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Modify Key Command?");
        }

        int byteIdx = 0;
        // Fields are read in wire order: Decryption Instruction Block, keyset ID, algorithm ID,
        // key length, Key Item Block count, then the blocks themselves. The offset advances by
        // each block's own size.
        decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
        byteIdx += decryptionInstructionBlock.size();
        keysetId = rawBytes[byteIdx++] & 0xFF;
        // The algorithm and key length are carried once in the header and passed to every Key Item
        // Block, so all blocks in a message share them.
        OtarAlgorithmId algId = OtarAlgorithmId.valueOf(rawBytes[byteIdx++] & 0xFF);
        int keyLength = rawBytes[byteIdx++] & 0xFF;
        // The count is a single byte, so at most 255 blocks are parsed.
        int kibCnt = rawBytes[byteIdx++] & 0xFF;
        keyItemBlocks = new OtarKeyItemBlock[kibCnt];
        for (int idx=0; idx<kibCnt; ++idx) {
            keyItemBlocks[idx] = new OtarKeyItemBlock(rawBytes, byteIdx, algId, keyLength);
            byteIdx += keyItemBlocks[idx].size();
        }
    }

    /**
     * Instantiate an empty Modify Key Command.
     */
    public OtarModifyKeyCommand() {
        decryptionInstructionBlock = new OtarDecryptionInstructionBlock();
        keysetId = 0;
        // One Key Item Block is the minimum setKeyItemBlocks allows, and asBytes reads the header
        // fields from block 0.
        keyItemBlocks = new OtarKeyItemBlock[1];
        for (int idx=0; idx<keyItemBlocks.length; ++idx) {
            keyItemBlocks[idx] = new OtarKeyItemBlock();
        }
    }

    /**
     * Return this Modify Key Command as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Modify
     *         Key Command.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        // Keyset ID, algorithm ID, key length and key item count
        int byteCnt=4;

        byteCnt += decryptionInstructionBlock.size();
        for (int idx=0; idx<keyItemBlocks.length; ++idx) {
            byteCnt += keyItemBlocks[idx].size();
        }

        // The computed size is only the initial capacity; the stream grows if the blocks write
        // more.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        byte[] dib = decryptionInstructionBlock.asBytes();

        // write(byte[]) is inherited from OutputStream and declares IOException, but a
        // ByteArrayOutputStream does not throw it.
        try {
            byteStream.write(dib);
        } catch (IOException ignored) {
        }
        byteStream.write(keysetId & 0xFF);
        // The algorithm ID and key length come from the first block only. setKeyItemBlocks
        // requires every block to match it.
        byteStream.write(keyItemBlocks[0].getAlgId().value() & 0xFF);
        byteStream.write(keyItemBlocks[0].getKey().length & 0xFF);
        // Each header value takes one byte, so only its low eight bits are written.
        byteStream.write(keyItemBlocks.length & 0xFF);

        for (int idx=0; idx<keyItemBlocks.length; ++idx) {
            try {
                byteStream.write(keyItemBlocks[idx].asBytes());
            } catch (IOException ignored) {
            }
        }

        return byteStream.toByteArray();
    }

    /**
     * @return The Decryption Instruction Block
     */
    public OtarDecryptionInstructionBlock getDecryptionInstructionBlock() {
        return decryptionInstructionBlock;
    }

    /**
     * @param decryptionInstructionBlock The Decryption Instruction Block
     */
    public void setDecryptionInstructionBlock(OtarDecryptionInstructionBlock decryptionInstructionBlock) {
        this.decryptionInstructionBlock = decryptionInstructionBlock;
    }

    /**
     * @return The Key Set Identifier
     */
    public int getKeysetId() {
        return keysetId;
    }

    /**
     * @param keysetId The Key Set Identifier
     */
    public void setKeysetId(int keysetId) {
        this.keysetId = keysetId;
    }

    /**
     * @return An array of Key Item Blocks.
     */
    public OtarKeyItemBlock[] getKeyItemBlocks() {
        return keyItemBlocks;
    }

    /**
     * @param keyItemBlocks An array of Key Item Blocks.
     */
    public void setKeyItemBlocks(OtarKeyItemBlock[] keyItemBlocks) {
        if (keyItemBlocks == null || keyItemBlocks.length < 1) {
            throw new IllegalArgumentException("One Key Item Block is mandatory");
        } else {
            // All blocks must share the first block's key length and algorithm, because the packed
            // form carries these only once.
            int keyLen = keyItemBlocks[0].getKey().length;
            OtarAlgorithmId algId = keyItemBlocks[0].getAlgId();
            for (int idx=0; idx<keyItemBlocks.length; ++idx) {
                if (keyItemBlocks[idx].getKey().length != keyLen) {
                    throw new IllegalArgumentException("Key length misamtch");
                }
                if (keyItemBlocks[idx].getAlgId() != algId) {
                    throw new IllegalArgumentException("Key algorithm misamtch");
                }
            }
            // The array is stored as given, not copied, so later changes by the caller show
            // through.
            this.keyItemBlocks = keyItemBlocks;
            for (int idx=0; idx<keyItemBlocks.length; ++idx) {
                // The extended flag is cleared on the caller's own block objects.
                this.keyItemBlocks[idx].setExtended(false);
            }
        }
    }

}
