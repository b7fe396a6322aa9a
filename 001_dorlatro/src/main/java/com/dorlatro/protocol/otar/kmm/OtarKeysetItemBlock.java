/*
 * Decodes and encodes a keyset item: a flags byte, keyset id, algorithm id and three reserved
 * bytes, then an optional date/time block, an optional name, a key length byte, a key count byte
 * and that many key item blocks. The parsing constructor walks the buffer with a stream and hands
 * each nested block the absolute offset it has reached, then advances by that block's own size().
 * size() mirrors the same layout so asBytes can pre-size its output, and the algorithm id and key
 * length read here are passed down to every key item block parse.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarKeysetItemBlock {
	/**
	 * Covers the flags, keyset id, algorithm id and three reserved bytes; the key length and count
	 * bytes are added separately in size().
	 */
	private static final int PACKET_LEN = 6;

	private int keysetId;
	private boolean kek;
	private OtarDateTimeBlock dateTimeBlock;
	private byte[] keysetName;
	private OtarAlgorithmId algId;
	private int keyLength;
	private OtarKeyItemBlock[] keyItemBlocks;

	public OtarKeysetItemBlock(byte[] rawBytes, int offset) throws OtarKmmException {
		if ((rawBytes.length - offset) < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Item block?");
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset(); // start at buf zero
		byteStream.skip(offset);

		int payloadByte = byteStream.read() & 0xFF;
		// Flags byte: bit 7 marks a key-encryption keyset, bit 5 says a date/time block follows
		// the fixed part, and the low five bits give the name length, so names run from 0 to 31
		// bytes; e.g. 0xA3 means KEK, date/time present, 3-byte name.
		kek = ((payloadByte & 0x80) == 0x80);
		boolean DT = ((payloadByte & 0x20) == 0x20);
		int nameLen = payloadByte & 0x1F;
		keysetId = byteStream.read() & 0xFF;
		algId = OtarAlgorithmId.valueOf(byteStream.read() & 0xFF);
		byteStream.skip(3L); // reserved

		dateTimeBlock = null;
		// Absolute index of the next unread byte, found by subtracting the stream's remaining
		// count from the buffer length, because nested blocks take the whole array plus an offset.
		int byteOffset = rawBytes.length - byteStream.available();
		if (DT) {
			dateTimeBlock = new OtarDateTimeBlock(rawBytes, byteOffset);
			byteStream.skip(dateTimeBlock.size());
		}

		keysetName = new byte[nameLen];
		if (keysetName.length > 0) {
			try {
				byteStream.read(keysetName);
			} catch (IOException e) {
				// should not occur
			}
		}

		keyLength = byteStream.read() & 0xFF;
		int kibCnt = byteStream.read() & 0xFF;
		keyItemBlocks = new OtarKeyItemBlock[kibCnt];
		for (int idx = 0; idx < kibCnt; idx++) {
			byteOffset = rawBytes.length - byteStream.available();
			// Each key item block needs the keyset's algorithm and key length to know its own
			// size, which is why both are read before the loop.
			keyItemBlocks[idx] = new OtarKeyItemBlock(rawBytes, byteOffset, algId, keyLength);
			byteStream.skip(keyItemBlocks[idx].size()); // skip to next
		}
	}

	public OtarKeysetItemBlock() {
		keysetId = 0;
		kek = false;
		dateTimeBlock = null;
		keysetName = new byte[0];
		algId = OtarAlgorithmId.CLEAR;
		keyLength = 0;
		// A default keyset holds one default key item block, matching the one-block minimum that
		// setKeyItemBlocks enforces.
		keyItemBlocks = new OtarKeyItemBlock[1];
		for (int idx = 0; idx < keyItemBlocks.length; idx++) {
			keyItemBlocks[idx] = new OtarKeyItemBlock();
		}
	}

	public int size() {
		int size = PACKET_LEN;

		if (dateTimeBlock != null) {
			size += dateTimeBlock.size();
		}

		if (keysetName.length > 0) {
			size += keysetName.length;
		}

		size += 2; // key len and count

		for (int idx = 0; idx < keyItemBlocks.length; idx++) {
			size += keyItemBlocks[idx].size();
		}

		return size;
	}

	public byte[] asBytes() throws OtarKmmException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());

		int payloadByte = (kek) ? 0x80 : 0;
		// The flags are rebuilt from current state: the date/time bit comes from whether a block
		// is set, and the name length from the name array itself.
		payloadByte += (dateTimeBlock != null) ? 0x20 : 0;
		payloadByte += (keysetName.length & 0x1F);
		byteStream.write(payloadByte);
		byteStream.write(keysetId & 0xFF);
		byteStream.write(algId.value() & 0xFF);
		byteStream.write(0); // reserved
		byteStream.write(0);
		byteStream.write(0);

		if (dateTimeBlock != null) {
			try {
				byteStream.write(dateTimeBlock.asBytes());
			} catch (IOException e) {
				// should not occur
			}
		}
		if (keysetName.length > 0) {
			try {
				byteStream.write(keysetName);
			} catch (IOException e) {
				// should not occur
			}
		}
		byteStream.write(keyLength & 0xFF);
		// The count is written as a single byte after the key length, the same order the parser
		// reads them in.
		byteStream.write(keyItemBlocks.length & 0xFF);

		for (int idx = 0; idx < keyItemBlocks.length; idx++) {
			try {
				byteStream.write(keyItemBlocks[idx].asBytes());
			} catch (IOException e) {
				// should not occur
			}
		}

		return byteStream.toByteArray();
	}

	public int getKeysetId() {
		return keysetId;
	}

	public void setKeysetId(int keysetId) {
		this.keysetId = keysetId;
	}

	public boolean isKek() {
		return kek;
	}

	public void setKek(boolean kek) {
		this.kek = kek;
	}

	public boolean isTek() {
		return !kek;
	}

	public void setTek(boolean tek) {
		this.kek = !tek;
	}

	public OtarAlgorithmId getAlgId() {
		return algId;
	}

	public void setAlgId(OtarAlgorithmId algId) {
		this.algId = algId;
	}

	public OtarDateTimeBlock getDateTimeBlock() {
		return dateTimeBlock;
	}

	public void setDateTimeBlock(OtarDateTimeBlock dateTimeBlock) {
		this.dateTimeBlock = dateTimeBlock;
	}

	public byte[] getKeysetName() {
		return keysetName;
	}

	public void setKeysetName(byte[] keysetName) {
		this.keysetName = keysetName;
	}

	public int getKeyLength() {
		return keyLength;
	}

	public void setKeyLength(int keyLength) {
		this.keyLength = keyLength;
	}

	public OtarKeyItemBlock[] getKeyItemBlocks() {
		return keyItemBlocks;
	}

	public void setKeyItemBlocks(OtarKeyItemBlock[] keyItemBlocks) {
		if ((keyItemBlocks == null) || (keyItemBlocks.length < 1)) {
			throw new IllegalArgumentException("One Key Item Block is mandatory");
		} else {
			this.keyItemBlocks = keyItemBlocks;
			for (int idx = 0; idx < keyItemBlocks.length; idx++) {
				// Every block accepted here is switched out of extended form before it is stored.
				this.keyItemBlocks[idx].setExtended(false);
			}
		}
	}
}
