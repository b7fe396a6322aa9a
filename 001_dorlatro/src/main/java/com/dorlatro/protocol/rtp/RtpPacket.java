/*
 * Parses raw bytes into RTP fields and serialises those fields back into bytes. The constructor
 * reads the fixed 12-byte header, skips any CSRC entries, copies the header extension including
 * its own 4-byte header, and removes padding from the payload. asBytes writes version 2, the X
 * bit, marker, payload type, sequence number, timestamp, SSRC, extension and payload. The padding
 * bit and CSRC count are always written as zero, so CSRC entries and padding read in are not
 * carried over.
 */
package com.dorlatro.protocol.rtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class RtpPacket {
	
	/**
	 * Parsing leaves this null; it is only set through setPacketHeader.
	 */
	private RtpPacketHeader packetHeader;
	
    private boolean mark;
    private int sequenceNumber;
    private long timeStamp;
    private long ssrcIdentifier;
    private int payloadType;
    private byte[] payloadBytes;
    private byte[] extensionBytes;
    	    
    public RtpPacket() {
        setPacketHeader(null);
    	
    	setMark(false);
        setSequenceNumber(0);
        setTimeStamp(0);
        setSsrcIdentifier(0);
        setPayloadType(0);
        setPayload(null);
        setExtension(null);
    }
    
    public RtpPacket(byte[] rawBytes) throws RtpException {
        packetHeader = null;
        // A new ByteArrayInputStream has its mark at position 0, so each reset() below rewinds to
        // the first byte.
        ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
        byteStream.reset();
        
        int headerSize = 12;
        
        // available() is the whole array length here, because nothing has been read yet.
        int packetSize = byteStream.available();
        if (packetSize < headerSize) {
    		throw new RtpException("Not enough bytes in buffer - is it an RTP packet?");
    	}

        int headerByte = byteStream.read();
       
        // The version is held in the top two bits; only 2 is accepted.
        int V = (headerByte & 0xC0) >> 6;
        if (V != 2) {
    		throw new RtpException("Unsupported RTP version: " + V);
    	}

        boolean P = ((headerByte & 0x20) == 0x20);
        boolean X = ((headerByte & 0x10) == 0x10);
        // CC counts 4-byte CSRC entries that follow the SSRC; they are skipped and not kept.
        int CC = headerByte & 0x0F;
        
        headerByte = byteStream.read();
        
        mark = ((headerByte & 0x80) == 0x80);
        payloadType = headerByte & 0x7F;
        
        // read() returns 0 to 255, so shifting builds an unsigned 16-bit value. For example, 0x01
        // and 0x02 give 258.
        sequenceNumber = (byteStream.read() << 8) + byteStream.read();
        // Each byte is cast to long before the shift by 24, so a top byte of 0x80 or more stays
        // positive instead of turning into a negative int.
        timeStamp = ((long)byteStream.read() << 24) + ((long)byteStream.read() << 16) + ((long)byteStream.read() << 8) + byteStream.read();
        ssrcIdentifier = ((long)byteStream.read() << 24) + ((long)byteStream.read() << 16) + ((long)byteStream.read() << 8) + byteStream.read();
        
        if (CC > 0) {
        	headerSize += CC*4;
        	byteStream.skip(CC*4);
        }
        
        extensionBytes = null;
        if (X) {
        	int xProfile = (byteStream.read() << 8) + byteStream.read(); // not used
        	int xSize = (byteStream.read() << 8) + byteStream.read();
        	
        	// The extension length counts 32-bit words and does not include its 4-byte header. For
        	// example, xSize 2 gives 2 * 4 + 4 = 12 bytes.
        	int xBytes = xSize * 4 + 4;
        	extensionBytes = new byte[xBytes];
        	// Rewinding to the end of the fixed header and CSRC list makes extensionBytes start at
        	// the profile field, which getExtensionId and getExtensionLength rely on.
        	byteStream.reset();
        	byteStream.skip(headerSize);
        	byteStream.read(extensionBytes, 0, xBytes);
        	headerSize += xBytes;
        }
        
        payloadBytes = null;
        // A packet made only of header bytes leaves payloadBytes null rather than empty.
        int payloadSize = packetSize - headerSize;
        if (payloadSize > 0) {
        	if (P) {
        		byteStream.reset();
        		byteStream.skip(packetSize - 1);
        		// The last byte of the packet holds the padding count. Math.min keeps the size
        		// from going negative; for example, 100 payload bytes with a final byte of 4 leave
        		// 96.
        		payloadSize -= Math.min(payloadSize, byteStream.read());
        		// Reading the padding byte moved the stream to the end, so it is rewound to the
        		// start of the payload.
        		byteStream.reset();
            	byteStream.skip(headerSize);
        	}
        	payloadBytes = new byte[payloadSize];
        	byteStream.read(payloadBytes, 0, payloadSize);
        }
    }

    /**
     * The output is built from the fields alone, so it can differ in length from the bytes that
     * were parsed.
     */
    public byte[] asBytes() {
    	
    	int bSize = 12;
    	if (payloadBytes != null) {
    		bSize += payloadBytes.length;
    	}
    	if (extensionBytes != null) {
    		bSize += extensionBytes.length;
    	}
    	
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(bSize);

        // 0x80 puts the version 2 into the top two bits.
        int byteVal = 0x80; 	// V = 2
        if (extensionBytes != null) {
        	byteVal |= 0x10;	// X bit
        }
        byteStream.write(byteVal);
        
        if (isMark()) {
        	// Masking with 0x7F keeps a payload type above 127 from overwriting the marker bit.
        	byteVal = 0x80 | (payloadType & 0x7F);
        } else {
        	byteVal = payloadType & 0x7F;
        }
        byteStream.write(byteVal);
        
        // Only the low 16 bits of the sequence number and the low 32 bits of the timestamp and
        // SSRC are written.
        byteVal = (sequenceNumber >> 8) & 0xFF;
        byteStream.write(byteVal);
        byteVal = sequenceNumber & 0xFF;
        byteStream.write(byteVal);
        
        byteVal = (int)((timeStamp >> 24) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((timeStamp >> 16) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((timeStamp >> 8) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)(timeStamp & 0xFF);
        byteStream.write(byteVal);
        
        byteVal = (int)((ssrcIdentifier >> 24) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((ssrcIdentifier >> 16) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)((ssrcIdentifier >> 8) & 0xFF);
        byteStream.write(byteVal);
        byteVal = (int)(ssrcIdentifier & 0xFF);
        byteStream.write(byteVal);
        
        // The extension must keep its 4-byte header, because the bytes are written as they are
        // right after the SSRC.
        if (extensionBytes != null) {
        	byteStream.write(extensionBytes, 0, extensionBytes.length);
        }
        
        if (payloadBytes != null) {
        	byteStream.write(payloadBytes, 0, payloadBytes.length);
        }
        
        return byteStream.toByteArray();
    }

	/**
	 * @return the packetHeader
	 */
	public RtpPacketHeader getPacketHeader() {
		return packetHeader;
	}

	/**
	 * @param packetHeader the packetHeader to set
	 */
	public void setPacketHeader(RtpPacketHeader packetHeader) {
		this.packetHeader = packetHeader;
	}

	/**
	 * @return the mark
	 */
	public boolean isMark() {
		return mark;
	}

	/**
	 * @param mark the mark to set
	 */
	public void setMark(boolean mark) {
		this.mark = mark;
	}

	/**
	 * @return the payloadType
	 */
	public int getPayloadType() {
		return payloadType;
	}

	/**
	 * @param payloadType the payloadType to set
	 */
	public void setPayloadType(int payloadType) {
		this.payloadType = payloadType;
	}

	/**
	 * @return the payload bytes
	 */
	public byte[] getPayload() {
		return payloadBytes;
	}

	/**
	 * @param payloadBytes the payload bytes to set
	 */
	public void setPayload(byte[] payloadBytes) {
		this.payloadBytes = payloadBytes;
	}

	/**
	 * @return the extension bytes
	 */
	public byte[] getExtension() {
		return extensionBytes;
	}

	/**
	 * @param extensionBytes the extension bytes to set
	 */
	public void setExtension(byte[] extensionBytes) {
		this.extensionBytes = extensionBytes;
	}

	/**
	 * @return the extension id
	 */
	public int getExtensionId() {
		int id = 0;
		if (extensionBytes != null) {
			// The first two bytes of the stored extension are its profile field, read as
			// big-endian.
			int b1 = extensionBytes[0] & 0xFF;
			int b2 = extensionBytes[1] & 0xFF;
			id = (b1 << 8) + b2;
		}
		return id;
	}

	/**
	 * @return the extension length
	 */
	public int getExtensionLength() {
		int len = 0;
		if (extensionBytes != null) {
			// Bytes 2 and 3 hold the length in 32-bit words as read from the packet, not the
			// length of the array.
			int b1 = extensionBytes[2] & 0xFF;
			int b2 = extensionBytes[3] & 0xFF;
			len = (b1 << 8) + b2;
		}
		return len;
	}

	/**
	 * @return the sequenceNumber
	 */
	public int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * @param sequenceNumber the sequenceNumber to set
	 */
	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * @return the timeStamp
	 */
	public long getTimeStamp() {
		return timeStamp;
	}

	/**
	 * @param timeStamp the timeStamp to set
	 */
	public void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	/**
	 * @return the ssrcIdentifier
	 */
	public long getSsrcIdentifier() {
		return ssrcIdentifier;
	}

	/**
	 * @param ssrcIdentifier the ssrcIdentifier to set
	 */
	public void setSsrcIdentifier(long ssrcIdentifier) {
		this.ssrcIdentifier = ssrcIdentifier;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Reports sizes of 0 for a null payload or extension.
		StringBuffer s = new StringBuffer();
		s.append("RTP packet header:\n");
		s.append("SSRC Identifier: " + ssrcIdentifier + "\n");	
		s.append("Sequence Number: " + sequenceNumber + "\n");	
		s.append("Mark:            " + mark + "\n");	
		s.append("Time Stamp:      " + timeStamp + "\n");	
		s.append("Payload Type:    " + payloadType + "\n");	
		s.append("Payload Size:    " + (payloadBytes == null ? 0 : payloadBytes.length) + "\n");
		s.append("Extension Size:  " + (extensionBytes == null ? 0 : extensionBytes.length));	
		return s.toString();
	}
}
