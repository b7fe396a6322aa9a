package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OtarDeleteKeysetResponse represents the data in an OTAR Delete
 * Key-Set Response KMM.
 */
public class OtarDeleteKeysetResponse {
	
	// smallest possible packet: one Keyset Status Block of minimum size:
	private static final int PACKET_LEN = 3;
	
	private OtarKeysetStatusBlock[] keysetStatusBlocks;

	/**
	 * Constructs a new body of an Otar Delete Keyset Response from raw
	 * bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeleteKeysetResponse(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Modify Keyset Attributes Response?");
		
		int byteIdx = 0;
		// The first byte is the Keyset Status Block count, read unsigned, so 0 to 255.
		int kabCnt = rawBytes[byteIdx] & 0xff;
		++byteIdx;
		
		keysetStatusBlocks = new OtarKeysetStatusBlock[kabCnt];
		for(int idx = 0; idx < kabCnt; ++idx) {
			// Blocks are decoded back to back; each block's size sets where the next one starts.
			keysetStatusBlocks[idx] = new OtarKeysetStatusBlock(rawBytes, byteIdx);
			byteIdx += keysetStatusBlocks[idx].size();
		}		
	}
	
	/**
	 * Constructs a new body of an Otar Delete Keyset Response.
	 */
	public OtarDeleteKeysetResponse() {
		// Starts with one default block, so a new response encodes without further setup.
		keysetStatusBlocks = new OtarKeysetStatusBlock[1];
		for(int idx = 0; idx < keysetStatusBlocks.length; ++idx)
			keysetStatusBlocks[idx] = new OtarKeysetStatusBlock();
	}
	
	/**
	 * Encode the message as bytes.
	 * @return encoded bytes
	 * @throws OtarKmmException if encode an element while constructing
	 */
	public byte[] asBytes() throws OtarKmmException {
		// This is only the initial buffer capacity, e.g. 2 blocks of 2 bytes give 3 + 1 * 2 = 5;
		// the stream grows if block sizes differ.
		int byteCnt = PACKET_LEN + (keysetStatusBlocks.length - 1) * keysetStatusBlocks[0].size();  
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		
		// The count is one byte, so only the low 8 bits of the length are sent.
		byteStream.write((keysetStatusBlocks.length) & 0xff);
		
		for(int idx = 0; idx < keysetStatusBlocks.length; idx++) {
			try {
				byteStream.write(keysetStatusBlocks[idx].asBytes());
			} catch (IOException e) {}
		}
		
		return(byteStream.toByteArray());
	}

	/**
	 * @return the Keyset Status Blocks
	 */
	public OtarKeysetStatusBlock[] getKeysetStatusBlocks() {
		return keysetStatusBlocks;
	}

	/**
	 * @param keysetStatusBlocks the Keyset Status Blocks to set
	 */
	public void setKeysetStatusBlocks(OtarKeysetStatusBlock[] keysetStatusBlocks) {
		// Null or empty arrays are rejected; the array is stored as given.
		if(keysetStatusBlocks == null || keysetStatusBlocks.length < 1)
			throw new IllegalArgumentException("One Key Status Block is mandatory");
		this.keysetStatusBlocks = keysetStatusBlocks;
	}
}
