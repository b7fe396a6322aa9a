/*
 * Encodes and decodes an eight-byte block, created with block header type 11 and length 8. The
 * body is a subscriber unit ID written as seven big-endian bytes, followed by one
 * transmit-priority byte. The priority can be set as a whole byte, or as a four-bit type in the
 * high nibble and a four-bit level in the low nibble, and it is read back the same two ways.
 * asBytes refuses to run without a subscriber ID, and the public constructor rejects a null one.
 */
package com.dorlatro.protocol.issi.rtp;

import com.dorlatro.protocol.issi.IssiSubscriberUnitId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class IssiRfPttControlWord extends IssiBlock {
    private static final int PACKET_LEN = 8;


    @Override
    protected int size() {
        return PACKET_LEN;
    }

    @Override
    protected byte[] asBytes() throws IssiRtpException {
        if (suid == null)
            throw new IssiRtpException("Insufficient data - SUID");
        
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());
        
        // Only the low 56 bits of the ID are written, most significant first; an ID of 0x123456
        // becomes 00 00 00 00 12 34 56, and any bits above bit 55 are dropped.
        long id  = suid.getId();
        int  byteVal;
        byteVal = (int)((id >> 48) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((id >> 40) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((id >> 32) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((id >> 24) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((id >> 16) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((id >> 8)  & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)( id        & 0xFF);
        byteStream.write(byteVal);
        
        byteStream.write(txPriority & 0xFF);
        
        return byteStream.toByteArray();
    }

    public IssiRfPttControlWord(IssiSubscriberUnitId suid) {
        super(new IssiBlockHeader(11, PACKET_LEN));
        if (suid == null)
            throw new IllegalArgumentException("SUID not specified");
        this.suid   = suid;
        // A new block starts at priority 0, which is type 0 and level 0.
        txPriority  = 0x00;
    }

    private IssiSubscriberUnitId suid;
    public IssiSubscriberUnitId getSuid() {
        return suid;
    }

    private int txPriority;
    public int getTxPriority() {
        return txPriority;
    }
    public void setTxPriority(int txPriority) {
        // Whole-byte form: accepts 0 to 255 and stores the value unchanged.
        if (txPriority < 0x00 || txPriority > 0xFF)
            throw new IllegalArgumentException("Accepting priority 0 to 255, inlcusive");
        this.txPriority = txPriority;
    }
    /**
     * Packs the type into the high nibble and the level into the low nibble; type 3 with level 9
     * stores 0x39, which getTxPriorityType and getTxPriorityLevel split back into 3 and 9.
     */
    public void setTxPriority(int type, int level) {
        if (type < 0x00 || type > 0x0F)
            throw new IllegalArgumentException("Accepting priority type 0 to 15, inlcusive");
        if (level < 0x00 || level > 0x0F)
            throw new IllegalArgumentException("Accepting priority level 0 to 15, inlcusive");
        txPriority = ((type & 0x0F) << 4) + (level & 0x0F);
    }
    public int getTxPriorityType() {
        return (txPriority & 0xF0) >> 4;
    }
    public int getTxPriorityLevel() {
        return txPriority & 0x0F;
    }
    
    protected IssiRfPttControlWord(byte[] rawBytes) throws IssiRtpException {
        this(rawBytes, 0);
    }
    
    // The caller has already parsed off the block header
    protected IssiRfPttControlWord(byte[] rawBytes, int offset) throws IssiRtpException {
        // The eight-byte length check means each read below returns 0 to 255 rather than -1.
        if (rawBytes.length - offset < PACKET_LEN)
            throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
        byteStream.reset();
        byteStream.skip(offset);
        // Rebuilds the 56-bit ID from seven bytes, most significant first; because the shifted
        // bytes never overlap, adding them gives the same result as OR, and the result stays a
        // non-negative long.
        long id = ((long)byteStream.read() << 48);
        id     += ((long)byteStream.read() << 40);
        id     += ((long)byteStream.read() << 32);
        id     += ((long)byteStream.read() << 24);
        id     += ((long)byteStream.read() << 16);
        id     += ((long)byteStream.read() << 8);
        id     +=        byteStream.read();
        suid    = new IssiSubscriberUnitId(id);
        txPriority = (byteStream.read() & 0xFF);
    }
}
