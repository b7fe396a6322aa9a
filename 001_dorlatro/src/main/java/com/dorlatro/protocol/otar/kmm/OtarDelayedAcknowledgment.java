package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OtarDelayedAcknowledgment represents the data in an OTAR Delayed
 * Acknowledgment KMM.
 */
public class OtarDelayedAcknowledgment {
	
	// smallest possible packet: one MSB of minimum size:
	private static final int PACKET_LEN = 7;
	
	private OtarMessageStatusBlock[] messageStatusBlocks;
	
	/**
	 * Constructs a new body of an Otar Delayed Acknowledgment from raw
	 * bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDelayedAcknowledgment(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Delayed Acknowledgment?");
		
		int byteIdx = 0;
		int msbCnt = rawBytes[byteIdx] & 0xff;
		++byteIdx;
		
		messageStatusBlocks = new OtarMessageStatusBlock[msbCnt];
		for(int idx = 0; idx < msbCnt; ++idx) {
			messageStatusBlocks[idx] = new OtarMessageStatusBlock(rawBytes, byteIdx);
			byteIdx += messageStatusBlocks[idx].size();
		}
	}
	
	/**
	 * Constructs a new body of an Otar Delayed Acknowledgment.
	 */
	public OtarDelayedAcknowledgment() {
		messageStatusBlocks = new OtarMessageStatusBlock[1];
		for(int idx = 0; idx < messageStatusBlocks.length; ++idx)
			messageStatusBlocks[idx] = new OtarMessageStatusBlock();
	}

	/**
	 * Encodes the data as bytes.
	 * @return encoded bytes
	 * @throws OtarKmmException if encode an element while constructing
	 */
	public byte[] asBytes() throws OtarKmmException {
		int byteCnt = PACKET_LEN + (messageStatusBlocks.length - 1) * messageStatusBlocks[0].size();  
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		
		byteStream.write((messageStatusBlocks.length) & 0xff);
		
		for(int idx = 0; idx < messageStatusBlocks.length; idx++) {
			try {
				byteStream.write(messageStatusBlocks[idx].asBytes());
			} catch (IOException e) {}
		}
		
		return(byteStream.toByteArray());
	}

	/**
	 * @return the Message Status Blocks
	 */
	public OtarMessageStatusBlock[] getMessageStatusBlocks() {
		return messageStatusBlocks;
	}

	/**
	 * @param messageStatusBlocks the Message Status Blocks to set
	 */
	public void setMessageStatusBlocks(OtarMessageStatusBlock[] messageStatusBlocks) {
		if(messageStatusBlocks == null || messageStatusBlocks.length < 1)
			throw new IllegalArgumentException("One Message Status BLock is mandatory");
		this.messageStatusBlocks = messageStatusBlocks;
	}
}
