/*
 * Parses and builds a two-byte block naming the keyset being superseded and the keyset to
 * activate, one unsigned byte each; the parsing constructor and asBytes use the same byte order,
 * so a parsed block re-encodes to the same two bytes.
 */
package com.dorlatro.protocol.otar.kmm;

public class OtarKeysetChangeoverBlock {
	private static final int PACKET_LEN = 2;

	private int supersededKeysetId, activateKeysetId;

	public OtarKeysetChangeoverBlock(byte[] rawBytes, int offset) throws OtarKmmException {
		// Fewer than two bytes after offset is rejected before anything is read.
		if ((rawBytes.length - offset) < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Changeover block?");
		}

		int byteIdx = offset;

		supersededKeysetId = rawBytes[byteIdx++] & 0xFF;
		activateKeysetId = rawBytes[byteIdx++] & 0xFF;
	}

	public OtarKeysetChangeoverBlock() {
		supersededKeysetId = 0;
		activateKeysetId = 0;
	}

	public int size() {
		return PACKET_LEN;
	}

	public byte[] asBytes() throws OtarKmmException {
		byte[] bb = new byte[size()];

		int byteIdx = 0;

		// Only the low eight bits of each id are written, so an id of 0x1FF set through the setter
		// encodes as 0xFF.
		bb[byteIdx++] = (byte) (supersededKeysetId & 0xFF);
		bb[byteIdx++] = (byte) (activateKeysetId & 0xFF);

		return bb;
	}

	public int getSupersededKeysetId() {
		return supersededKeysetId;
	}

	public void setSupersededKeysetId(int supersededKeysetId) {
		this.supersededKeysetId = supersededKeysetId;
	}

	public int getActivateKeysetId() {
		return activateKeysetId;
	}

	public void setActivateKeysetId(int activateKeysetId) {
		this.activateKeysetId = activateKeysetId;
	}
}
