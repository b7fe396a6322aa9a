package com.dorlatro.protocol.otar.kmm;

/**
 * An OTAR Negative Acknowledgment.
 */
public class OtarNegativeAcknowledgment {

    /**
     * Layout: Message ID (1 byte), Message Number (2 bytes, big-endian), status (1 byte).
     */
    private static final int PACKET_LEN = 4;

    private OtarMessageId messageId;
    private int messageNum;
    private OtarStatusId status;

    /**
     * Instantiate a Negative Acknowledgment with content
     * provided in an existing buffer.
     *
     * @param rawBytes The buffer containing the data for
     *                 the Negative Acknowledgment.
     * @throws OtarKmmException If there is insufficient or
     *                          invalid data remaining in the
     *                          buffer for the fields of the
     *                          Negative Acknowledgment.
     */
    public OtarNegativeAcknowledgment(byte[] rawBytes) throws OtarKmmException {
        if (rawBytes.length < PACKET_LEN) {
            throw new OtarKmmException("Not enough bytes in buffer - " +
                    "is it an OTAR Negative Acknowledgment?");
        }

        int byteIdx = 0;
        // An unknown Message ID byte throws IllegalArgumentException from OtarMessageId.valueOf,
        // not OtarKmmException.
        messageId = OtarMessageId.valueOf(rawBytes[byteIdx++] & 0xFF);
        // For example, the bytes 0x01 0x2C give message number 300.
        messageNum = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
        byteIdx += 2;
        status = OtarStatusId.valueOf(rawBytes[byteIdx] & 0xFF);
    }

    /**
     * Instantiate an empty Negative Acknowledgment.
     */
    public OtarNegativeAcknowledgment() {
        messageId = OtarMessageId.NEGATIVE_ACK;
        // -1 stands for no message number. asBytes writes it as 0xFF 0xFF.
        messageNum = -1;
        status = OtarStatusId.UNKNOWN;
    }

    /**
     * Return this Negative Acknowledgment as a buffer
     * of packed bytes.
     *
     * @return A buffer containing the packed Negative
     *         Acknowledgment.
     * @throws OtarKmmException
     */
    public byte[] asBytes() throws OtarKmmException {

        byte[] bb=new byte[PACKET_LEN];

        int byteIdx=0;
        bb[byteIdx++] = (byte)(messageId.value() & 0xFF);
        // Only the low 16 bits of messageNum are written.
        bb[byteIdx] = (byte)((messageNum >> 8) & 0xFF);
        bb[byteIdx+1] = (byte)(messageNum & 0xFF);
        byteIdx += 2;
        bb[byteIdx] = (byte)(status.value() & 0xFF);

        return bb;
    }

    /**
     * @return The Message ID of the message that is being
     * acknowledged.
     */
    public OtarMessageId getMessageId() {
        return messageId;
    }

    /**
     * @param messageId The Message ID of the message that is being
     * acknowledged.
     */
    public void setMessageId(OtarMessageId messageId) {
        this.messageId = messageId;
    }

    /**
     * @return The Message Number of the message being
     * acknowledged.
     */
    public int getMessageNum() {
        return messageNum;
    }

    /**
     * @param messageNum The Message Number of the message
     *                   being acknowledged.
     */
    public void setMessageNum(int messageNum) {
        this.messageNum = messageNum;
    }

    /**
     * @return The returned status indicating the reason for the Negative
     * Acknowledgment.
     */
    public OtarStatusId getStatus() {
        return status;
    }

    /**
     * @param status The returned status indicating the reason for the Negative
     * Acknowledgment.
     */
    public void setStatus(OtarStatusId status) {
        this.status = status;
    }

}
