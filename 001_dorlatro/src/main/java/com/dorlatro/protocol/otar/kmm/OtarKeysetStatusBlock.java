/*
 * Decodes and encodes a two-byte block pairing a keyset id with a status code, translated through
 * OtarStatusId in both directions.
 */
package com.dorlatro.protocol.otar.kmm;

public class OtarKeysetStatusBlock {
	private static final int PACKET_LEN = 2;

	private int keysetId;
	private OtarStatusId status;

	public OtarKeysetStatusBlock(byte[] rawBytes, int offset) throws OtarKmmException {
		if ((rawBytes.length - offset) < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Status block?");
		}

		int byteIdx = offset;

		keysetId = rawBytes[byteIdx++] & 0xFF;
		// The second byte is mapped through OtarStatusId.valueOf, so how an unlisted code is
		// handled depends on that lookup.
		status = OtarStatusId.valueOf(rawBytes[byteIdx++] & 0xFF);
	}

	public OtarKeysetStatusBlock() {
		keysetId = 0;
		status = OtarStatusId.UNKNOWN;
	}

	public int size() {
		return PACKET_LEN;
	}

	public byte[] asBytes() throws OtarKmmException {
		byte[] bb = new byte[size()];

		int byteIdx = 0;

		bb[byteIdx++] = (byte) (keysetId & 0xFF);
		// Encoding writes the status's numeric value, low eight bits only.
		bb[byteIdx++] = (byte) (status.value() & 0xFF);

		return bb;
	}

	public int getKeysetId() {
		return keysetId;
	}

	public void setKeysetId(int keysetId) {
		this.keysetId = keysetId;
	}

	public OtarStatusId getStatus() {
		return status;
	}

	public void setStatus(OtarStatusId status) {
		this.status = status;
	}
}
