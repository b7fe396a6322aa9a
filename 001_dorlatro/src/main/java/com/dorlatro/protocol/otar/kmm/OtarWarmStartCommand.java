/*
 * Parses and builds a command made of a decryption instruction block followed directly by a key
 * item block. There is no header of its own. The second block starts where the first block's
 * reported size ends, and asBytes concatenates the two blocks' bytes in the same order.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarWarmStartCommand {
	
	private static final int PACKET_LEN = 11;
	
	private OtarDecryptionInstructionBlock decryptionInstructionBlock;
	private OtarKeyItemBlock keyItemBlock;
	
	public OtarWarmStartCommand(byte[] rawBytes) throws OtarKmmException {
		
		// Only the total length is checked here; each block does its own checks at its position.
		if (rawBytes.length < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Warm Start Command?");
		}

		int byteIdx = 0;
		decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
		byteIdx += decryptionInstructionBlock.size();
		
		// The key item block reads from the end of the instruction block to the end of the buffer.
		keyItemBlock = new OtarKeyItemBlock(rawBytes, byteIdx);
	}
	
	public OtarWarmStartCommand() {
		decryptionInstructionBlock = new OtarDecryptionInstructionBlock();
		keyItemBlock = new OtarKeyItemBlock(true);
	}
	
	public byte[] asBytes() throws OtarKmmException {

		byte[] dib = decryptionInstructionBlock.asBytes();
		byte[] kib = keyItemBlock.asBytes();
		
		// The exact size is known, so the stream never has to grow.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(dib.length + kib.length);
		
		try { byteStream.write(dib); } catch (IOException e) { };
		try { byteStream.write(kib); } catch (IOException e) { };
		
		return byteStream.toByteArray();
	}

	/**
	 * @return the decryptionInstructionBlock
	 */
	public OtarDecryptionInstructionBlock getDecryptionInstructionBlock() {
		return decryptionInstructionBlock;
	}

	/**
	 * @return the keyItemBlock
	 */
	public OtarKeyItemBlock getKeyItemBlock() {
		return keyItemBlock;
	}
}
