/*
 * Wraps a KMM with a 14-byte preamble: a version byte, a manufacturer id byte and a message
 * indicator block starting at offset 2, with all remaining bytes kept as the body. Parsing accepts
 * only version 0 and manufacturer 0; asBytes writes the same fields back in the same order without
 * that check.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarKmmPreamble {
	public final static int VERSION = 0;

	private static final int PACKET_LEN = 14;

	private int version, mfId;
	private OtarMessageIndicatorBlock miBlock;
	private byte[] body;

	public OtarKmmPreamble(byte[] rawBytes) throws OtarKmmException {
		if ((rawBytes.length) < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR KMM preamble?");
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset(); // start at buf zero

		// Only the low six bits carry the version; the top two are ignored on read and written as
		// zero.
		version = byteStream.read() & 0x3F;
		if (version != VERSION) {
			throw new OtarKmmException("Unsupported KMM preamble version: " + version);
		}
		mfId = byteStream.read() & 0xFF;
		if (mfId != 0) {
			throw new OtarKmmException("Unsupported KMM preamble manufacturer: " + mfId);
		}
		miBlock = new OtarMessageIndicatorBlock(rawBytes, 2);
		// The message indicator block parses from the array directly, so the stream is moved past
		// its twelve bytes to reach the body at offset 14.
		byteStream.skip(12);

		// Everything after the fixed 14 bytes is body; a buffer of exactly 14 bytes gives an empty
		// body.
		int bodyLen = rawBytes.length - PACKET_LEN;
		body = new byte[(bodyLen < 0) ? 0 : bodyLen];
		if (body.length > 0) {
			try {
				byteStream.read(body);
			} catch (IOException e) {
				// should not occur because enough bytes checked for
			}
		}
	}

	public OtarKmmPreamble() {
		version = VERSION;
		mfId = 0;
		miBlock = new OtarMessageIndicatorBlock();
		body = new byte[0];
	}

	public byte[] asBytes() throws OtarKmmException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(PACKET_LEN);

		byteStream.write(version & 0x3F);
		byteStream.write(mfId & 0xFF);
		try {
			byteStream.write(miBlock.asBytes());
		} catch (IOException e) {
			// should not occur
		}

		if (body.length > 0) {
			try {
				byteStream.write(body);
			} catch (IOException e) {
				// should not occur
			}
		}

		return byteStream.toByteArray();
	}

	public int getMfId() {
		return mfId;
	}

	public void setMfId(int mfId) {
		this.mfId = mfId;
	}

	public OtarMessageIndicatorBlock getMiBlock() {
		return miBlock;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = (body == null) ? new byte[0] : body; // set to empty instead of null
	}
}
