/*
 * Reads and writes one key assignment item: an ID of 2 bytes, or 3 when longId is set, followed by
 * a 2-byte SLN, all big-endian. The longId flag is fixed at construction and drives the length
 * check, the parse, size() and asBytes alike, so a block always writes back in the width it was
 * read or built with.
 */
package com.dorlatro.protocol.otar.kmm;

/**
 * OTAR Key Assignment block: key assignment ID (2 bytes, or 3 bytes for long IDs) followed by a 2 byte SLN.
 *
 */
public class OtarKeyAssignmentBlock
{
    private static final int PACKET_LEN = 4;
    private static final int PACKET_LEN_X = 5;

    /**
     * Set only by a constructor; with no setter, the ID width cannot change afterwards.
     */
    private boolean longId;

    private int keyAssignmentId;
    private int sln;

    /**
     * Parses a key assignment block with a short (2 byte) key assignment ID.
     * 
     * @param rawBytes - buffer to process
     * @param offset - start of the block in the buffer
     * @throws OtarKmmException
     */
    public OtarKeyAssignmentBlock(final byte[] rawBytes, final int offset) throws OtarKmmException
    {
        this(rawBytes, offset, false);
    }

    public OtarKeyAssignmentBlock(final byte[] rawBytes, final int offset, final boolean longId)
            throws OtarKmmException
    {
        this.longId = longId;

        if (!this.longId)
        {
            // Needs 4 bytes from offset for the short form and 5 for the long form; a 10-byte
            // buffer allows a short block at offset 6 but not a long one.
            if ((rawBytes.length - offset) < PACKET_LEN)
            {
                throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Assignemnt block?");
            }
        }
        else
        {
            if ((rawBytes.length - offset) < PACKET_LEN_X)
            {
                throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Long Key Assignemnt block?");
            }
        }
        int byteIdx = offset;

        if (!this.longId)
        {
            this.keyAssignmentId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx + 1] & 0xFF);
            byteIdx += 2;
        }
        else
        {
            // For example, bytes 0x01 0x02 0x03 give 65536 + 512 + 3 = 66051.
            this.keyAssignmentId = ((rawBytes[byteIdx] & 0xFF) << 16) + ((rawBytes[byteIdx + 1] & 0xFF) << 8)
                    + (rawBytes[byteIdx + 2] & 0xFF);
            byteIdx += 3;
        }
        // The SLN follows the ID directly, at offset + 2 or offset + 3.
        this.sln = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx + 1] & 0xFF);
    }

    public OtarKeyAssignmentBlock()
    {
        this(false);
    }

    /**
     * Builds a blank block with ID and SLN both 0, ready to be filled in through the setters.
     */
    public OtarKeyAssignmentBlock(final boolean longId)
    {
        this.longId = longId;

        this.keyAssignmentId = 0;
        this.sln = 0;
    }

    /**
     * Callers add this to their cursor to find the next item.
     */
    public int size()
    {
        return this.longId ? PACKET_LEN_X : PACKET_LEN;
    }

    public byte[] asBytes() throws OtarKmmException
    {
        byte[] bb = new byte[size()];
        int byteIdx = 0;

        if (!this.longId)
        {
            bb[byteIdx] = (byte) ((this.keyAssignmentId >> 8) & 0xFF);
            bb[byteIdx + 1] = (byte) (this.keyAssignmentId & 0xFF);
            byteIdx += 2;
        }
        else
        {
            // The ID is written in 3 bytes, so any bits above the low 24 are dropped.
            bb[byteIdx] = (byte) ((this.keyAssignmentId >> 16) & 0xFF);
            bb[byteIdx + 1] = (byte) ((this.keyAssignmentId >> 8) & 0xFF);
            bb[byteIdx + 2] = (byte) (this.keyAssignmentId & 0xFF);
            byteIdx += 3;
        }
        bb[byteIdx] = (byte) ((this.sln >> 8) & 0xFF);
        bb[byteIdx + 1] = (byte) (this.sln & 0xFF);

        return bb;
    }

    public int getKeyAssignmentId()
    {
        return this.keyAssignmentId;
    }

    public void setKeyAssignmentId(final int keyAssignmentId)
    {
        this.keyAssignmentId = keyAssignmentId;
    }

    public int getSln()
    {
        return this.sln;
    }

    public void setSln(final int sln)
    {
        this.sln = sln;
    }
}
