package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The Class OtarRekeyAcknowledgment.
 */
public class OtarRekeyAcknowledgment
{
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 5;
	
	/** The message id. */
	// Variables
	private OtarMessageId messageId;
	
	/** The key status blocks. */
	private OtarKeyStatusBlock[] keyStatusBlocks;
	
	/**
	 * Instantiates a new otar rekey acknowledgment.
	 *
	 * @param rawBytes the raw bytes
	 * @throws OtarKmmException the otar kmm exception
	 */
	// Constructors
	public OtarRekeyAcknowledgment(byte[] rawBytes)
			throws OtarKmmException {
		// check for packet length
		if (rawBytes.length < PACKET_LEN) {
			// The 5-byte minimum matches asBytes, where PACKET_LEN counts the two header bytes
			// together with the first key status block.
			throw new OtarKmmException(
					"Not enough bytes in buffer - is it an OTAR Rekey Acknowledgment?");
		}
		int byteIdx = 0;

		// extract fields from byte array
		messageId = OtarMessageId.valueOf(rawBytes[byteIdx] & 0xFF);
		++byteIdx;
		// The block count is one unsigned byte, 0 to 255. Zero gives an empty array here, although
		// setKeyStatusBlocks refuses one.
		int ksbCnt = rawBytes[byteIdx] & 0xFF;
		++byteIdx;
		keyStatusBlocks = new OtarKeyStatusBlock[ksbCnt];
		// extract key status blocks
		for (int idx = 0; idx < ksbCnt; ++idx) {
			// Blocks lie back to back, and each block's size moves the offset to the next one.
			keyStatusBlocks[idx] = new OtarKeyStatusBlock(rawBytes, byteIdx);
			byteIdx += keyStatusBlocks[idx].size();
		}
	}
	
	/**
	 * Instantiates a new otar rekey acknowledgment.
	 *
	 * @param messageId the message id
	 */
	public OtarRekeyAcknowledgment(OtarMessageId messageId){
		this.messageId = messageId;
		// Starts with one default block, which meets the one-block minimum the setter enforces.
		keyStatusBlocks = new OtarKeyStatusBlock[1];
		for(int idx=0; idx<keyStatusBlocks.length; ++idx){
			keyStatusBlocks[idx] = new OtarKeyStatusBlock();
		}
	}
	
	/**
	 * Gets the message id.
	 *
	 * @return the message id
	 */
	// Getters and Setters
	public OtarMessageId getMessageId()
	{
		return messageId;
	}
	
	/**
	 * Sets the message id.
	 *
	 * @param messageId the new message id
	 */
	public void setMessageId(OtarMessageId messageId)
	{
		this.messageId = messageId;
	}
	
	/**
	 * Gets the key status blocks.
	 *
	 * @return the key status blocks
	 */
	public OtarKeyStatusBlock[] getKeyStatusBlocks(){
		return keyStatusBlocks;
	}
	
	/**
	 * Sets the key status blocks.
	 *
	 * @param keyStatusBlocks the new key status blocks
	 */
	public void setKeyStatusBlocks(OtarKeyStatusBlock[] keyStatusBlocks){
		if(keyStatusBlocks == null || keyStatusBlocks.length<1){
			throw new IllegalArgumentException("One Key Status BLock is mandatory");
		}
		this.keyStatusBlocks = keyStatusBlocks;
	}
	
	/**
	 * As bytes.
	 *
	 * @return the byte[]
	 * @throws OtarKmmException the otar kmm exception
	 */
	public byte[] asBytes() throws OtarKmmException
	{
		int byteCnt = PACKET_LEN;
		// The capacity estimate assumes every block has the size of the first and only sizes the
		// buffer. An empty array makes keyStatusBlocks[0] throw.
		byteCnt += (keyStatusBlocks.length-1) * keyStatusBlocks[0].size();
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		byteStream.write(messageId.value() & 0xFF);
		// Only the low 8 bits of the count are written, so 256 blocks would be sent as a count of
		// 0.
		byteStream.write(keyStatusBlocks.length & 0xFF);
		for(int idx=0; idx<keyStatusBlocks.length; ++idx){
			try {
				byteStream.write(keyStatusBlocks[idx].asBytes());
			} catch (IOException e) {}
		}
		
		return byteStream.toByteArray();
	}
}
