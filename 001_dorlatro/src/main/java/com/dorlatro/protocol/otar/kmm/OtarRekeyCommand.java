package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The Class OtarRekeyCommand.
 */
public class OtarRekeyCommand
{
	
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 11;
	
	/** The decryption instruction block. */
	// Variables
	private OtarDecryptionInstructionBlock decryptionInstructionBlock;
	
	/** The keyset item blocks. */
	private OtarKeysetItemBlock[] keysetItemBlocks;
	
	/**
	 * Instantiates a new otar rekey command.
	 *
	 * @param rawBytes the raw bytes
	 * @throws OtarKmmException the otar kmm exception
	 */
	public OtarRekeyCommand(byte[] rawBytes)
			throws OtarKmmException {
		// check for packet length
		if (rawBytes.length < PACKET_LEN) {
			// Only the total length is checked here. Each block checks its own bytes as it is
			// read.
			throw new OtarKmmException(
					"Not enough bytes in buffer - is it an OTAR Rekey Command?");
		}	
		
		int byteIdx = 0;
		// Unlike the registration command, a rekey command always starts with a decryption
		// instruction block; no flag gates it.
		decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
		byteIdx += decryptionInstructionBlock.size();
		// parse rekey command fields
		int keysetNum = rawBytes[byteIdx] & 0xFF;
		++byteIdx;
		// create a keyset item block array
		keysetItemBlocks = new OtarKeysetItemBlock[keysetNum];
		// extract all keyset item blocks
		for (int idx = 0; idx < keysetNum; ++idx) {
			// Keyset blocks follow each other directly, each advancing by its own size.
			keysetItemBlocks[idx] = new OtarKeysetItemBlock(rawBytes, byteIdx);
			byteIdx += keysetItemBlocks[idx].size();
		}
	}
	
	/**
	 * Instantiates a new otar rekey command.
	 */
	public OtarRekeyCommand(){
		// Defaults to one keyset block, meeting the minimum the setter enforces.
		decryptionInstructionBlock = new OtarDecryptionInstructionBlock();
		keysetItemBlocks = new OtarKeysetItemBlock[1];
		for(int idx=0; idx<keysetItemBlocks.length; ++idx){
			keysetItemBlocks[idx] = new OtarKeysetItemBlock();
		}
	}
	
	/**
	 * Gets the decryption instruction block.
	 *
	 * @return the decryption instruction block
	 */
	// Getters and Setters
	public OtarDecryptionInstructionBlock getDecryptionInstructionBlock()
	{
		return decryptionInstructionBlock;
	}
	
	/**
	 * Sets the decryption instruction block.
	 *
	 * @param decryptionInstructionBlock the new decryption instruction block
	 */
	public void setDecryptionInstructionBlock(OtarDecryptionInstructionBlock decryptionInstructionBlock)
	{
		if(decryptionInstructionBlock == null){
			throw new IllegalArgumentException("Unspecified decryption instruction block");
		}
		this.decryptionInstructionBlock = decryptionInstructionBlock;
	}
	
	/**
	 * Gets the keyset item blocks.
	 *
	 * @return the keyset item blocks
	 */
	public OtarKeysetItemBlock[] getKeysetItemBlocks()
	{
		return keysetItemBlocks;
	}
	
	/**
	 * Sets the keyset item blocks.
	 *
	 * @param keysetItemBlocks the new keyset item blocks
	 */
	public void setKeysetItemBlocks(OtarKeysetItemBlock[] keysetItemBlocks)
	{
		if( keysetItemBlocks == null || keysetItemBlocks.length <1 ){
			throw new IllegalArgumentException("One Keyset Item Block is mandatory");
		}
		this.keysetItemBlocks = keysetItemBlocks;
	}
	
	/**
	 * As bytes.
	 *
	 * @return the byte[]
	 * @throws OtarKmmException the otar kmm exception
	 */
	public byte[] asBytes() throws OtarKmmException
	{
		// The 1 is the keyset count byte. The block sizes are added exactly, in the same order the
		// bytes are written: block, count, keyset blocks.
		int byteCnt = 1;
		byteCnt += decryptionInstructionBlock.size();
		for(int idx=0; idx<keysetItemBlocks.length; ++idx){
			byteCnt += keysetItemBlocks[idx].size();
		}
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		byte[] dib = decryptionInstructionBlock.asBytes();
		try {
			byteStream.write(dib);
		} catch (IOException e) {
		}
		// Only the low 8 bits of the count are written.
		byteStream.write(keysetItemBlocks.length &0xFF);
		for(int idx=0; idx<keysetItemBlocks.length; ++idx){
			byte[] kib = keysetItemBlocks[idx].asBytes();
			try {
				byteStream.write(kib);
			} catch (IOException e) {
			}
		}
		
		return byteStream.toByteArray();
	}
}
