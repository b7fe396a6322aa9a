package com.dorlatro.protocol.otar.kmm;

/**
 * An OTAR Message Status Block.
 */
public class OtarMessageStatusBlock {

    /**
     * Layout: destination RSI (3 bytes), message number (2 bytes), status (1 byte).
     */
    private static final int PACKET_LEN = 6;

    private OtarRsi destinationRsi;
    private int messageNum;
    private OtarStatusId status;

    /**
     * @return The length of this Message Status Block in bytes.
     */
    public int size() { return PACKET_LEN; }

    /**
     * Instantiate an Message Status Block with content
     * provided in an existing buffer. Message Status
     * data is present.
     *
     * @param rawBytes The buffer containing the packed
     *                 Message Status Block.
     * @param offset The byte offset of the start of the
     *               Message Status Block in the buffer
     * @throws OtarKmmException If there is insufficient data
     *                          remaining in the buffer for
     *                          the fields of the Message Status
     *                          Block.
     */
    public OtarMessageStatusBlock(byte[] rawBytes, int offset) throws OtarKmmException {
        if (rawBytes.length - offset < PACKET_LEN) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Message Status block?");
        }

        int byteIdx = offset;
        // The RSI is a 24-bit big-endian value: the bytes 0x12 0x34 0x56 give 0x123456.
        int rsi = ((rawBytes[byteIdx] & 0xFF) << 16);
        rsi += ((rawBytes[byteIdx+1] & 0xFF) << 8);
        rsi += (rawBytes[byteIdx+2] & 0xFF);
        destinationRsi = new OtarRsi(rsi);
        byteIdx += 3;
        messageNum = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
        byteIdx += 2;
        status = OtarStatusId.valueOf(rawBytes[byteIdx] & 0xFF);
    }

    /**
     * Instantiate an empty Message Status Block.
     */
    public OtarMessageStatusBlock() {
        destinationRsi = new OtarRsi(0);
        // -1 marks an unset message number. asBytes packs it as 0xFF 0xFF.
        messageNum = -1;
        status = OtarStatusId.UNKNOWN;
    }

    /**
     * Return this Message Status Block as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Message
     *         Status Block.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        byte[] bb = new byte[PACKET_LEN];

        int byteIdx = 0;
        // Only the low 24 bits of the RSI reach the buffer.
        bb[byteIdx] = (byte)((destinationRsi.getRsi() >> 16) & 0xFF);
        bb[byteIdx+1] = (byte)((destinationRsi.getRsi() >> 8) & 0xFF);
        bb[byteIdx+2] = (byte)(destinationRsi.getRsi() & 0xFF);
        byteIdx += 3;
        // >> binds tighter than &, so this is (messageNum >> 8) & 0xFF, the high byte.
        bb[byteIdx] = (byte)(messageNum >> 8 & 0xFF);
        bb[byteIdx+1] = (byte)(messageNum & 0xFF);
        byteIdx+=2;
        bb[byteIdx] = (byte)(status.value() & 0xFF);

        return bb;
    }

    /**
     * @return The destination RSI of the Message Status Block.
     */
    public OtarRsi getDestinationRsi() {
        return destinationRsi;
    }

    /**
     * @param destinationRsi The destination RSI of the Message
     * Status Block.
     */
    public void setDestinationRsi(OtarRsi destinationRsi) {
        // Stored as given; the caller's RSI object stays shared with this block.
        this.destinationRsi = destinationRsi;
    }

    /**
     * @return The 2-byte number of the acknowledged message.
     */
    public int getMessageNum() {
        return messageNum;
    }

    /**
     * @param messageNum The 2-byte number of the acknowledged message.
     */
    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    /**
     * @return An indication of the devices status.
     */
    public OtarStatusId getStatus() {
        return status;
    }

    /**
     * @param status An indication of the devices status.
     */
    public void setStatus(OtarStatusId status) {
        this.status = status;
    }

}
