/*
 * Decodes and encodes a keyset's key list: a keyset id byte, an algorithm id byte, a count byte,
 * then that many 16-bit big-endian key ids. size() and asBytes follow this layout, and setKeyIds
 * keeps at least one id, so the smallest encoded form is five bytes.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class OtarKeysetKeysBlock {
	/**
	 * Three fixed bytes plus the one mandatory two-byte key id.
	 */
	private static final int PACKET_LEN = 5;

	private int keysetId;
	private OtarAlgorithmId algId;
	private int[] keyIds;

	public OtarKeysetKeysBlock(byte[] rawBytes, int offset) throws OtarKmmException {
		if ((rawBytes.length - offset) < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Keys block?");
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset(); // start at buf zero
		byteStream.skip(offset);

		keysetId = byteStream.read() & 0xFF;
		algId = OtarAlgorithmId.valueOf(byteStream.read() & 0xFF);

		int kiCnt = byteStream.read() & 0xFF;
		keyIds = new int[kiCnt];
		for (int idx = 0; idx < kiCnt; idx++) {
			// High byte first: bytes 0x01 0x2C give key id 300.
			keyIds[idx] = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);
		}
	}

	public OtarKeysetKeysBlock() {
		keysetId = 0;
		algId = OtarAlgorithmId.CLEAR;
		keyIds = new int[1];
		for (int idx = 0; idx < keyIds.length; idx++) {
			keyIds[idx] = 0;
		}
	}

	public int size() {
		int size = PACKET_LEN;

		// Three fixed bytes plus two per id: three ids give 5 + 2 * 2 = 9 bytes.
		size += (keyIds.length - 1) * 2;

		return size;
	}

	public byte[] asBytes() throws OtarKmmException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());

		byteStream.write(keysetId & 0xFF);
		byteStream.write(algId.value() & 0xFF);
		byteStream.write(keyIds.length & 0xFF);

		for (int idx = 0; idx < keyIds.length; idx++) {
			byteStream.write((keyIds[idx] >> 8) & 0xFF);
			byteStream.write(keyIds[idx] & 0xFF);
		}

		return byteStream.toByteArray();
	}

	public int getKeysetId() {
		return keysetId;
	}

	public void setKeysetId(int keysetId) {
		this.keysetId = keysetId;
	}

	public OtarAlgorithmId getAlgId() {
		return algId;
	}

	public void setAlgId(OtarAlgorithmId algId) {
		this.algId = algId;
	}

	public int[] getKeyIds() {
		return keyIds;
	}

	public void setKeyIds(int[] keyIds) {
		if ((keyIds == null) || (keyIds.length < 1)) {
			throw new IllegalArgumentException("One Key ID is mandatory");
		} else {
			this.keyIds = keyIds;
		}
	}
}
