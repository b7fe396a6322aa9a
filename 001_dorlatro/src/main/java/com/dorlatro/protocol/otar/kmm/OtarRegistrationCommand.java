package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * The Class OtarRegistrationCommand.
 */
public class OtarRegistrationCommand
{
	
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 4;
	
	/** The decryption instruction block. */
	// Variables
	private OtarDecryptionInstructionBlock decryptionInstructionBlock;
	
	/** The key item block. */
	private OtarKeyItemBlock keyItemBlock;
	
	/** The kek exists. */
	private boolean kekExists;
	
	/** The kmf rsi. */
	private OtarRsi kmfRsi;
	
	/**
	 * Instantiates a new otar registration command.
	 *
	 * @param rawBytes the raw bytes
	 * @throws OtarKmmException the otar kmm exception
	 */
	public OtarRegistrationCommand(byte[] rawBytes)
		throws OtarKmmException
	{
		// check for packet length
		if(rawBytes.length < PACKET_LEN){
			// Only the 4 fixed bytes are checked here: one flag byte and a 3-byte KMF RSI. The
			// optional block and the key item block are read past this point.
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Registration Command?");
		}
		
		int byteIdx = 0;
		// extract fields from byte array
		boolean T = (rawBytes[byteIdx] & 0x80) == 0x80;
		// Bit 0x80 of the flag byte means a decryption instruction block follows. A clear bit 0x40
		// means a KEK exists. For example, 0xC0 gives a block present and kekExists false.
		kekExists = (rawBytes[byteIdx] & 0x40) == 0x00;   // must use logical negative because of spec opposite (0 means exists) 
		++byteIdx;
		// The RSI is 24-bit big-endian. For example, bytes 98 96 7F give 0x98967F, which is
		// RSI_KMF.
		int rsi = ((rawBytes[byteIdx] & 0xFF) << 16) +
				    ((rawBytes[byteIdx+1] & 0xFF) << 8) +
				    (rawBytes[byteIdx+2] & 0xFF);
		kmfRsi = new OtarRsi(rsi);
		byteIdx += 3;
		decryptionInstructionBlock = null;
		// The block's own size moves byteIdx, so the key item block is read right after it, or
		// right after the RSI when T is clear.
		if(T){
			decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
			byteIdx += decryptionInstructionBlock.size();
		}
		keyItemBlock = new OtarKeyItemBlock(rawBytes, byteIdx);
	}
	
	/**
	 * Instantiates a new otar registration command.
	 *
	 */
	public OtarRegistrationCommand()
	{
		// Defaults to no decryption instruction block.
		this(false);
	}
	
	/**
	 * Instantiates a new otar registration command.
	 *
	 * @param tekIncluded the tek included
	 */
	public OtarRegistrationCommand(boolean tekIncluded)
	{
		// With kekExists false, bit 0x40 is set when serialized.
		kekExists = false;
		kmfRsi = new OtarRsi(OtarRsi.RSI_KMF);
		decryptionInstructionBlock = tekIncluded?new OtarDecryptionInstructionBlock():null;
		keyItemBlock = new OtarKeyItemBlock(true);
	}
	
	/**
	 * Gets the decryption instruction block.
	 *
	 * @return the decryption instruction block
	 */
	public OtarDecryptionInstructionBlock getDecryptionInstructionBlock()
	{
		return decryptionInstructionBlock;
	}
	
	/**
	 * Gets the key item block.
	 *
	 * @return the key item block
	 */
	public OtarKeyItemBlock getKeyItemBlock()
	{
		return keyItemBlock;
	}
	
	/**
	 * As bytes.
	 *
	 * @return the byte[]
	 * @throws OtarKmmException the otar kmm exception
	 */
	public byte[] asBytes() throws OtarKmmException
	{
		byte[] dib = decryptionInstructionBlock != null? decryptionInstructionBlock.asBytes(): new byte[0];
		byte[] kib = keyItemBlock.asBytes();
		
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(PACKET_LEN + dib.length + kib.length);
		// Mirrors the parser. A block present and kekExists false give 0x80 + 0x40 = 0xC0.
		int bmf = (decryptionInstructionBlock != null?0x80:0x00) +
				(kekExists?0x00:0x40);
		byteStream.write(bmf & 0xFF);
		byteStream.write((kmfRsi.getRsi() >> 16) & 0xFF);
		byteStream.write((kmfRsi.getRsi() >> 8) & 0xFF);
		byteStream.write((kmfRsi.getRsi()) & 0xFF);

		if(dib.length>0){
			// write(byte[]) comes from OutputStream and declares IOException, so the call must sit
			// in a try.
			try {
				byteStream.write(dib);
			} catch (IOException e) {}
		}
		try {
			byteStream.write(kib);
		} catch (IOException e) {}
		
		return byteStream.toByteArray();
	}
	
	/**
	 * Checks if is tek included.
	 *
	 * @return true, if is tek included
	 */
	public boolean isTekIncluded(){
		return decryptionInstructionBlock != null;
	}
	
	/**
	 * Checks if is kek exists.
	 *
	 * @return true, if is kek exists
	 */
	public boolean isKekExists(){
		return kekExists;
	}
	
	/**
	 * Sets the kek exists.
	 *
	 * @param kekExists the new kek exists
	 */
	public void setKekExists(boolean kekExists) {
		this.kekExists = kekExists;
	}
	
	/**
	 * Gets the kmf rsi.
	 *
	 * @return the kmf rsi
	 */
	public OtarRsi getKmfRsi() {
		return kmfRsi;
	}
	
	/**
	 * Sets the kmf rsi.
	 *
	 * @param kmfRsi the new kmf rsi
	 */
	public void setKmfRsi(OtarRsi kmfRsi) {
		this.kmfRsi = kmfRsi;
	}
}
