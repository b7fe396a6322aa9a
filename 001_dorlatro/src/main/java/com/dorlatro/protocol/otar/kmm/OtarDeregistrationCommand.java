package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * OtarDeregistrationCommand represents the data in an OTAR
 * Deregistration Command KMM.
 */
public class OtarDeregistrationCommand {
	
	// Smallest possible packet:
	private static final int PACKET_LEN = 4;
	
	private boolean kekExists;
	private OtarRsi kmfRsi;
	private OtarDecryptionInstructionBlock decryptionInstructionBlock;
	private OtarKeyItemBlock keyItemBlock;
	
	/**
	 * Constructs a new brand-new body of an Otar Deregistration
	 * Command
	 */
	public OtarDeregistrationCommand() {
		this(false);
	}

	/**
	 * Constructs a new brand-new body of an Otar Deregistration
	 * Command
	 */
	public OtarDeregistrationCommand(boolean tekIncluded) {
		// The argument only decides whether a default Decryption Instruction Block is created;
		// isTekIncluded() is derived from that block being non-null.
		kekExists = false;
		kmfRsi = new OtarRsi(9999999);
		decryptionInstructionBlock = tekIncluded ? new OtarDecryptionInstructionBlock() : null;
		keyItemBlock = new OtarKeyItemBlock(true);
	}

	/**
	 * Constructs a new body of an Otar Deregistration Command from
	 * raw bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeregistrationCommand(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Deregistration Command?");

		int byteIdx = 0;
		// Bit 7 of the first byte set means a Decryption Instruction Block follows the RSI.
		boolean tekIncluded = (rawBytes[byteIdx] & 0b10000000) == 0b10000000;
		// Bit 6 is inverted: clear means a KEK exists, e.g. 0x80 gives a DIB and a KEK, 0x40 gives
		// neither.
		kekExists = (rawBytes[byteIdx] & 0b01000000) == 0;
		++byteIdx;

		// The KMF RSI is 24 bits, most significant byte first, e.g. 01 02 03 gives 0x010203 =
		// 66051.
		int rsi = ((rawBytes[byteIdx] & 0xff) << 16) + ((rawBytes[byteIdx + 1] & 0xff) << 8) + (rawBytes[byteIdx + 2] & 0xff);
		kmfRsi = new OtarRsi(rsi);
		byteIdx += 3;

		decryptionInstructionBlock = null;
		if(tekIncluded) {
			// The DIB lies between the RSI and the Key Item Block, so its size moves the start of
			// the Key Item Block.
			decryptionInstructionBlock = new OtarDecryptionInstructionBlock(rawBytes, byteIdx);
			byteIdx += decryptionInstructionBlock.size();
		}
		
		keyItemBlock = new OtarKeyItemBlock(rawBytes, byteIdx);
	}

	/**
	 * Encode the message as bytes.
	 * @return encoded bytes
	 * @throws OtarKmmException if encode an element while constructing
	 */
	public byte[] asBytes() throws OtarKmmException {
		// Blocks are encoded first so the buffer can be sized from their lengths.
		byte[] dib = decryptionInstructionBlock != null ?
				decryptionInstructionBlock.asBytes() : new byte[0];
		byte[] kib = keyItemBlock.asBytes();

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(PACKET_LEN + dib.length + kib.length);

		// The flag byte mirrors decoding: bit 7 comes from DIB presence, and bit 6 is set only
		// when no KEK exists.
		int bmf = decryptionInstructionBlock != null ? 0b10000000 : 0;
		bmf += kekExists ? 0 : 0b01000000;
		byteStream.write(bmf & 0xff);

		// Only the low 24 bits of the RSI are sent, most significant byte first.
		byteStream.write((kmfRsi.getRsi() >> 16) & 0xff);
		byteStream.write((kmfRsi.getRsi() >> 8) & 0xff);
		byteStream.write(kmfRsi.getRsi() & 0xff);

		if(dib.length > 0) {
			try {
				byteStream.write(dib);
			} catch (IOException e) {}
		}

		try {
			byteStream.write(kib);
		} catch (IOException e) {}
		
		return(byteStream.toByteArray());
	}

	/**
	 * @return whether the Decryption Instruction Block is included
	 */
	public boolean isTekIncluded() {
		return decryptionInstructionBlock != null;
	}

	/**
	 * @return whether a KEK exists
	 */
	public boolean isKekExists() {
		return kekExists;
	}

	/**
	 * @param kekExists whether a KEK exists
	 */
	public void setKekExists(boolean kekExists) {
		this.kekExists = kekExists;
	}

	/**
	 * @return the KMF RSI
	 */
	public OtarRsi getKmfRsi() {
		return kmfRsi;
	}

	/**
	 * @param kmfRsi the KMF RSI to set
	 */
	public void setKmfRsi(OtarRsi kmfRsi) {
		this.kmfRsi = kmfRsi;
	}

	/**
	 * @return the Decryption Instruction Block, or null if not included
	 */
	public OtarDecryptionInstructionBlock getDecryptionInstructionBlock() {
		return decryptionInstructionBlock;
	}

	/**
	 * @return the Key Item Block
	 */
	public OtarKeyItemBlock getKeyItemBlock() {
		return keyItemBlock;
	}
}
