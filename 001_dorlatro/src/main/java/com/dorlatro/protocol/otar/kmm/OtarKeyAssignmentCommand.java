/*
 * Parses and builds an OTAR key assignment command: a one-byte assignment type, a two-byte
 * big-endian block count, and that many key assignment blocks. The type decides the block width,
 * because only SLN_TO_LLID uses long 3-byte IDs; both constructors read this through isLongId when
 * building blocks. asBytes writes the same header followed by each block's bytes in array order.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OTAR Key Assignment Command: assignment type, block count and the key assignment blocks.
 *
 */
public class OtarKeyAssignmentCommand
{
    private static final int PACKET_LEN = 3;

    private OtarKeyAssignmentType keyAssignmentType;
    private OtarKeyAssignmentBlock[] keyAssignmentBlocks;

    /**
     * Looks only at keyAssignmentType, so that field must be set before this is called, as both
     * constructors do.
     */
    private boolean isLongId()
    {
        return this.keyAssignmentType == OtarKeyAssignmentType.SLN_TO_LLID;
    }

    public OtarKeyAssignmentCommand(final byte[] rawBytes) throws OtarKmmException
    {
        if (rawBytes.length < PACKET_LEN)
        {
            throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Assignment Command?");
        }
        int byteIdx = 0;

        this.keyAssignmentType = OtarKeyAssignmentType.valueOf(rawBytes[byteIdx] & 0xFF);
        byteIdx++;

        // For example, bytes 0x00 0x03 give three blocks, each parsed from where the previous one
        // ended, 4 or 5 bytes on.
        int kabCnt = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx + 1] & 0xFF);
        byteIdx += 2;

        this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[kabCnt];
        for (int idx = 0; idx < kabCnt; idx++)
        {
            this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock(rawBytes, byteIdx, isLongId());
            byteIdx += this.keyAssignmentBlocks[idx].size();
        }
    }

    /**
     * Starts with one blank block of the width the type implies, so asBytes on a fresh command
     * writes a count of 1.
     */
    public OtarKeyAssignmentCommand(final OtarKeyAssignmentType keyAssignmentType)
    {
        this.keyAssignmentType = keyAssignmentType;

        this.keyAssignmentBlocks = new OtarKeyAssignmentBlock[1];
        for (int idx = 0; idx < this.keyAssignmentBlocks.length; idx++)
        {
            this.keyAssignmentBlocks[idx] = new OtarKeyAssignmentBlock(isLongId());
        }
    }

    public byte[] asBytes() throws OtarKmmException
    {
        int byteCnt = PACKET_LEN;

        // Assumes every block has the first block's size; two short blocks give 3 + 2 × 4 = 11.
        // This is only the starting capacity, and the stream grows if more is written.
        byteCnt += (this.keyAssignmentBlocks.length * this.keyAssignmentBlocks[0].size());

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
        byteStream.write(this.keyAssignmentType.value() & 0xFF);

        // The block count goes out as two bytes, high byte first; arrays longer than 65535 keep
        // only the low 16 bits.
        byteStream.write((this.keyAssignmentBlocks.length >> 8) & 0xFF);
        byteStream.write(this.keyAssignmentBlocks.length & 0xFF);

        for (int idx = 0; idx < this.keyAssignmentBlocks.length; idx++)
        {
            try
            {
                byteStream.write(this.keyAssignmentBlocks[idx].asBytes());
            }
            catch (IOException ex)
            {
                // ignore, no real IO
            }
        }

        return byteStream.toByteArray();
    }

    public OtarKeyAssignmentType getKeyAssignmentType()
    {
        return this.keyAssignmentType;
    }

    /**
     * Existing blocks keep the width they were built with; changing the type here does not resize
     * them.
     */
    public void setKeyAssignmentType(final OtarKeyAssignmentType keyAssignmentType)
    {
        this.keyAssignmentType = keyAssignmentType;
    }

    public OtarKeyAssignmentBlock[] getKeyAssignmentBlocks()
    {
        return this.keyAssignmentBlocks;
    }

    public void setKeyAssignmentBlocks(final OtarKeyAssignmentBlock[] keyAssignmentBlocks)
    {
        if ((keyAssignmentBlocks == null) || (keyAssignmentBlocks.length < 1))
        {
            throw new IllegalArgumentException("One Key Assignment Block is mandatory");
        }
        this.keyAssignmentBlocks = keyAssignmentBlocks;
    }
}
