package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OtarDeleteKeyResponse represents the data in an OTAR Delete Key
 * Response KMM.
 */
public class OtarDeleteKeyResponse {

	// smallest possible packet: one KSB of minimum size:
	private static final int PACKET_LEN = 5;
	
	private OtarKeyStatusBlock[] keyStatusBlocks;

	/**
	 * Construct body of a new OTAR Delete Key Response from raw bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeleteKeyResponse(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Rekey Acknowledgment?");
		
		int byteIdx = 0;
		// The first byte is the Key Status Block count, read unsigned, so 0 to 255.
		int ksbCnt = rawBytes[byteIdx] & 0xff;
		++byteIdx;
		
		keyStatusBlocks = new OtarKeyStatusBlock[ksbCnt];
		for(int idx = 0; idx < ksbCnt; ++idx) {
			// Each block starts where the previous one ended, using that block's own size.
			keyStatusBlocks[idx] = new OtarKeyStatusBlock(rawBytes, byteIdx);
			byteIdx += keyStatusBlocks[idx].size();
		}
	}

	/**
	 * Construct a new Otar Delete Key Response.
	 */
	public OtarDeleteKeyResponse() {
		// Starts with one default block, so a new response encodes without further setup.
		keyStatusBlocks = new OtarKeyStatusBlock[1];
		for(int idx = 0; idx < keyStatusBlocks.length; ++idx)
			keyStatusBlocks[idx] = new OtarKeyStatusBlock();
	}
	
	/**
	 * Encode Delete Key Response as bytes.
	 * @return encoded bytes
	 * @throws OtarKmmException if encode an element while constructing
	 */
	public byte[] asBytes() throws OtarKmmException {
		// This is only the initial buffer capacity, e.g. 3 blocks of 4 bytes give 5 + 2 * 4 = 13;
		// the stream grows if needed.
		int byteCnt = PACKET_LEN + (keyStatusBlocks.length - 1) * keyStatusBlocks[0].size();  
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		
		// The count is one byte, so only the low 8 bits of the length are sent.
		byteStream.write((keyStatusBlocks.length) & 0xff);
		
		for(int idx = 0; idx < keyStatusBlocks.length; idx++) {
			try {
				byteStream.write(keyStatusBlocks[idx].asBytes());
			} catch (IOException e) {}
		}

		return(byteStream.toByteArray());
	}

	/**
	 * @return the Key Status Blocks
	 */
	public OtarKeyStatusBlock[] getKeyStatusBlocks() {
		return keyStatusBlocks;
	}

	/**
	 * @param keyStatusBlocks the Key Status Blocks to set
	 */
	public void setKeyStatusBlocks(OtarKeyStatusBlock[] keyStatusBlocks) {
		// Null or empty arrays are rejected; the array is stored as given.
		if(keyStatusBlocks == null || keyStatusBlocks.length < 1)
			throw new IllegalArgumentException("One Key Status BLock is mandatory");
		this.keyStatusBlocks = keyStatusBlocks;
	}
}
