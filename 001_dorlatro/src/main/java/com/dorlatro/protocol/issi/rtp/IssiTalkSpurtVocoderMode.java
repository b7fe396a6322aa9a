/*
 * Encodes and decodes a one-byte block, created with block header type 35 and length 1, that marks
 * a talk spurt as full rate or not.
 */
package com.dorlatro.protocol.issi.rtp;

public class IssiTalkSpurtVocoderMode extends IssiBlock {
    private static final int PACKET_LEN = 1;

    
    @Override
    protected int size() {
        return PACKET_LEN;
    }
    
    @Override
    protected byte[] asBytes() throws IssiRtpException {
        // Writes 0x00 for full rate and 0x10 otherwise.
        byte vocoderMode = fullRate ? (byte) 0x00 : (byte) 0x10;
        byte[] bytes = new byte[size()];
        bytes[0] = vocoderMode;
        return bytes;
    }
    
    public IssiTalkSpurtVocoderMode() {
        super(new IssiBlockHeader(35, 1));
        // A new block defaults to full rate.
        fullRate = true;
    }
    
    private boolean fullRate;
    public boolean isFullRate() {
        return fullRate;
    }
    public void setFullRate(boolean fullRate) {
        this.fullRate = fullRate;
    }

    protected IssiTalkSpurtVocoderMode(byte[] rawBytes) throws IssiRtpException {
        this(rawBytes, 0);
    }
    
    // The caller has already parsed off the block header
    protected IssiTalkSpurtVocoderMode(byte[] rawBytes, int offset) throws IssiRtpException {
        if (rawBytes.length - offset < PACKET_LEN)
            throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
        
        // Reads only the high nibble: zero means full rate, and any nonzero value such as 0x10 or
        // 0x20 means not full rate, whatever the low nibble holds.
        fullRate = (rawBytes[offset] & 0xF0) == 0;
    }
}
