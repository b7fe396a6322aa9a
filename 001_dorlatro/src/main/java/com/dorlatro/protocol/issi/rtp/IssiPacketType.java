/*
 * Encodes and decodes a four-byte block, created with block header type 1 and length 4. The first
 * byte carries a type code in its low seven bits and a mute flag in its top bit. The other bytes
 * are a service-options byte, a seven-bit transmit sequence number with an audio-loss flag in the
 * low bit, and an interval byte. The public constructor fills in defaults for a new block. The
 * byte-array constructors read a body whose block header the caller has already consumed, and
 * asBytes writes the same four bytes back in the same bit layout.
 */
package com.dorlatro.protocol.issi.rtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class IssiPacketType extends IssiBlock {
    /**
     * Type codes for the low seven bits of the first byte; all of them fit below 0x80, so they
     * never collide with the mute bit.
     */
    public static final int PTT_TX_REQUEST  = 0x00;
    public static final int PTT_TX_GRANT    = 0x01;
    public static final int PTT_TX_PROGRESS = 0x02;
    public static final int PTT_TX_END      = 0x03;
    public static final int PTT_TX_START    = 0x04;
    public static final int PTT_TX_MUTE     = 0x05;
    public static final int PTT_TX_UNMUTE   = 0x06;
    public static final int PTT_TX_WAIT     = 0x07;
    public static final int PTT_TX_DENY     = 0x08;
    
    public static final int HEARTBEAT       = 0x09;
    public static final int HEARTBEAT_QUERY = 0x0A;
    
    private static final int PACKET_LEN = 4;


    @Override
    protected int size() {
        return PACKET_LEN;
    }

    @Override
    protected byte[] asBytes() throws IssiRtpException {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());
        
        // Byte 0: the type in the low bits, with 0x80 added when muted; for example PTT_TX_GRANT
        // with mute set is written as 0x81.
        int byteVal = type;
        if (mute)
            byteVal |= 0x80;
        byteStream.write(byteVal);
        
        byteStream.write(serviceOptions & 0xFF);
        
        // Byte 2: the sequence number is masked to seven bits and shifted left one, leaving bit 0
        // for the audio-loss flag; txSeqNo 5 with losingAudio set gives (5 << 1) | 1 = 0x0B, and
        // txSeqNo 0x85 is written as if it were 5.
        byteVal = (txSeqNo & 0x7F) << 1;
        if (losingAudio)
            byteVal |= 0x01;
        byteStream.write(byteVal);

        byteStream.write(interval & 0xFF);
        
        return byteStream.toByteArray();
    }
    
    /**
     * Default block: header type 1 with a four-octet body, type PTT_TX_PROGRESS, service options
     * 0x04 and sequence number 1.
     */
    public IssiPacketType() {
        // Initialize all fields to defaults
        super(new IssiBlockHeader(1, PACKET_LEN));
        mute            = false;
        type            = PTT_TX_PROGRESS;
        serviceOptions  = 0x04;
        txSeqNo         = 0x01;
        losingAudio     = false;
        interval        = 0;
    }

    private boolean mute;
    public boolean isMute() {
        return mute;
    }
    public void setMute(boolean mute) {
        this.mute = mute;
    }

    private int type;
    public int getType() {
        return type;
    }
    public void setType(int type) {
        this.type = type;
    }

    private int serviceOptions;
    public int getServiceOptions() {
        return serviceOptions;
    }
    public void setServiceOptions(int serviceOptions) {
        this.serviceOptions = serviceOptions;
    }

    private int txSeqNo;
    public int getTxSeqNo() {
        return txSeqNo;
    }
    public void setTxSeqNo(int txSeqNo) {
        this.txSeqNo = txSeqNo;
    }

    private boolean losingAudio;
    public boolean isLosingAudio() {
        return losingAudio;
    }
    public void setLosingAudio(boolean losingAudio) {
        this.losingAudio = losingAudio;
    }

    private int interval;
    public int getInterval() {
        return interval;
    }
    public void setInterval(int interval) {
        this.interval = interval;
    }
    
    protected IssiPacketType(byte[] rawBytes) throws IssiRtpException {
        this(rawBytes, 0);
    }
    
    // The caller has already parsed off the block header
    protected IssiPacketType(byte[] rawBytes, int offset) throws IssiRtpException {
        // Needs four bytes from offset onward; passing this check means the four reads below
        // return real bytes and never -1 for end of stream.
        if (rawBytes.length - offset < PACKET_LEN)
            throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
        
        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
        byteStream.reset();
        byteStream.skip(offset);
        int headerByte  = byteStream.read();
        mute            = (headerByte & 0x80) == 0x80;
        type            = headerByte & 0x7F;
        serviceOptions  = byteStream.read() & 0xFF;
        headerByte      = byteStream.read();
        // Reverses the byte-2 packing: 0x0B gives txSeqNo 5 and losingAudio true.
        txSeqNo         = (headerByte & 0xFE) >> 1;
        losingAudio     = (headerByte & 0x01) == 0x01;
        interval        = byteStream.read() & 0xFF;
    }
}
