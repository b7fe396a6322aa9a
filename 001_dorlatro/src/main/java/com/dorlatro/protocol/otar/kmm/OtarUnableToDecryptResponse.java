/*
 * Parses and builds a response made of a flags byte, an mfid byte, a key status block, an optional
 * decryption instruction block and a key item block. Each block is read at the running index, and
 * the size it reports moves the index forward. Whether the optional block is present is carried
 * only by bit 0x80 of the flags byte, which asBytes derives from whether that field is null.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarUnableToDecryptResponse {

	private static final int PACKET_LEN = 2;
	
	private boolean kekExists;
	private int mfid;
	private OtarKeyStatusBlock keyStatusBlock;
	private OtarDecryptionInstructionBlock decryptionInstructionBlock;
	private OtarKeyItemBlock keyItemBlock;
	
	public OtarUnableToDecryptResponse(byte[] rawBytes) throws OtarKmmException {
		
		if (rawBytes.length < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Unable to Decrypt Response?");
		}
		
		int byteIdx = 0;

		// Bit 0x80 set means a decryption instruction block follows the key status block.
		boolean T = ((rawBytes[byteIdx] & 0x80) == 0x80);
		// The sense is inverted: kekExists is true when bit 0x40 is clear.
		kekExists = ((rawBytes[byteIdx] & 0x40) == 0);
		byteIdx++;
		
		mfid = (int)(rawBytes[byteIdx] & 0xFF);
		byteIdx++;
		
		keyStatusBlock = new OtarKeyStatusBlock(rawBytes, byteIdx);
		byteIdx += keyStatusBlock.size();
		
		decryptionInstructionBlock = null;
		if (T) {
			decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
			byteIdx += decryptionInstructionBlock.size();
		}
		
		// The key item block takes whatever bytes remain after the earlier blocks, so their sizes
		// must be exact.
		keyItemBlock = new OtarKeyItemBlock(rawBytes, byteIdx);
	}
	
	public OtarUnableToDecryptResponse() {
		this(false);
	}
	
	/**
	 * With tekIncluded true, the optional block is created empty, so asBytes sets bit 0x80 and
	 * writes it.
	 */
	public OtarUnableToDecryptResponse(boolean tekIncluded) {
		kekExists = false;
		mfid = 0;
		keyStatusBlock = new OtarKeyStatusBlock();
		decryptionInstructionBlock = tekIncluded ? new OtarDecryptionInstructionBlock() : null;
		keyItemBlock = new OtarKeyItemBlock(true);
	}
	
	public byte[] asBytes() throws OtarKmmException {
		
		byte[] ksb = keyStatusBlock.asBytes();
		
		byte[] dib = (decryptionInstructionBlock != null) ? decryptionInstructionBlock.asBytes() : new byte[] {};
		byte[] kib = keyItemBlock.asBytes();
		
		// This is only the starting capacity; the stream grows if the sum is too small.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(PACKET_LEN + ksb.length + dib.length + kib.length);
		
		// Example: a decryption instruction block is present and kekExists is false, so the flags
		// byte is 0x80 + 0x40 = 0xC0.
		int bmf = (decryptionInstructionBlock != null) ? 0x80 : 0x00;
		bmf += kekExists ? 0x00 : 0x40;		
		byteStream.write(bmf & 0xFF);
		
		byteStream.write(mfid & 0xFF);

		try { byteStream.write(ksb); } catch (IOException e) { };
		// The instruction block is written only when it has bytes. An instruction block that
		// serialises to zero bytes still leaves bit 0x80 set.
		if (dib.length > 0) {
			try { byteStream.write(dib); } catch (IOException e) { };
		}
		try { byteStream.write(kib); } catch (IOException e) { };
		
		return byteStream.toByteArray();
	}

	/**
	 * @return the tekIncluded
	 */
	public boolean isTekIncluded() {
		// Presence is derived from the block reference, so no separate flag has to be kept in step
		// with it.
		return (decryptionInstructionBlock != null);
	}

	/**
	 * @return the kekExists
	 */
	public boolean isKekExists() {
		return kekExists;
	}

	/**
	 * @param kekExists the kekExists to set
	 */
	public void setKekExists(boolean kekExists) {
		this.kekExists = kekExists;
	}

	/**
	 * @return the mfid
	 */
	public int getMfid() {
		return mfid;
	}

	/**
	 * @param mfid the mfid to set
	 */
	public void setMfid(int mfid) {
		this.mfid = mfid;
	}

	/**
	 * @return the keyStatusBlock
	 */
	public OtarKeyStatusBlock getKeyStatusBlock() {
		return keyStatusBlock;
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
