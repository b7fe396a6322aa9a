package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OtarDeleteKeyCommand represents the data in an OTAR Delete Key
 * Command KMM.
 */
public class OtarDeleteKeyCommand {

	// smallest possible packet: one KIB of minimum size:
	private static final int PACKET_LEN = 4;

	private OtarKeyIdBlock[] keyIdBlocks;
	
	/**
	 * Constructs a new body of an Otar Delete Key Command from raw
	 * bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeleteKeyCommand(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Delete Key command?");
		
		int byteIdx = 0;
		// The first byte is the Key ID Block count, read unsigned, so 0 to 255.
		int kibCnt = rawBytes[byteIdx] & 0xff;
		++byteIdx;
		
		keyIdBlocks = new OtarKeyIdBlock[kibCnt];
		for(int idx = 0; idx < kibCnt; ++idx) {
			// Blocks are decoded back to back; each block's size sets where the next one starts.
			keyIdBlocks[idx] = new OtarKeyIdBlock(rawBytes, byteIdx);
			byteIdx += keyIdBlocks[idx].size();
		}
	}
	
	/**
	 * Construct body of a new OTAR Delete Key Command.
	 */
	public OtarDeleteKeyCommand() {
		// Starts with one default block, so a new command encodes without further setup.
		keyIdBlocks = new OtarKeyIdBlock[1];
		for(int idx = 0; idx < keyIdBlocks.length; ++idx)
			keyIdBlocks[idx] = new OtarKeyIdBlock();
	}

	/**
	 * Encode Delete Key command as bytes.
	 * @return encoded bytes
	 * @throws OtarKmmException if encode an element while constructing
	 */
	public byte[] asBytes() throws OtarKmmException {
		// This is only the initial buffer capacity, e.g. 2 blocks of 3 bytes give 4 + 1 * 3 = 7.
		int byteCnt = PACKET_LEN + (keyIdBlocks.length - 1) * keyIdBlocks[0].size();  
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);
		
		// The count is one byte, so only the low 8 bits of the length are sent.
		byteStream.write((keyIdBlocks.length) & 0xff);
		
		for(int idx = 0; idx < keyIdBlocks.length; idx++) {
			try {
				byteStream.write(keyIdBlocks[idx].asBytes());
			} catch (IOException e) {}
		}

		return(byteStream.toByteArray());
	}

	/**
	 * @return the Key ID Blocks
	 */
	public OtarKeyIdBlock[] getKeyIdBlocks() {
		return keyIdBlocks;
	}

	/**
	 * @param keyIdBlocks the Key ID Blocks to set
	 */
	public void setKeyIdBlocks(OtarKeyIdBlock[] keyIdBlocks) {
		// Null or empty arrays are rejected; the array is stored as given.
		if(keyIdBlocks == null || keyIdBlocks.length < 1)
			throw new IllegalArgumentException("One Key ID Block is mandatory");
		this.keyIdBlocks = keyIdBlocks;
	}
}
