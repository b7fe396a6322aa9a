/*
 * Represents a key management message: a message id byte, a 16-bit length, a control byte,
 * three-byte destination and source ids, an optional 16-bit message number, the body and an
 * optional MAC. The length field counts from the control byte to the end, so it excludes the id
 * and the length bytes themselves. The setters for message number, body and MAC adjust messageLen
 * as they go, keeping it consistent with what asBytes writes.
 */
package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class OtarKmm {
	/**
	 * Control byte plus two three-byte ids: the length of a message with no number, body or MAC.
	 */
	public static final int DATA_LEN_MIN = 7;
	public static final int DATA_LEN_MAX = 462;
	public static final int MESSAGE_NUM_NONE = -1;
	public static final int MESSAGE_NUM_MIN = 0;
	public static final int MESSAGE_NUM_MAX = 65535;

	public static final int RESPONSE_NONE = 0;
	public static final int RESPONSE_DELAYED = 1;
	public static final int RESPONSE_IMMEDIATE = 2;

	public static final int MAC_NONE = 0;
	public static final int MAC_RESERVED = 1;
	public static final int MAC_ENHANCED = 2;
	public static final int MAC_DES = 3;

	private OtarMessageId messageId;
	private int messageLen, messageNum, responseKind, macKind;
	private boolean done;
	private OtarRsi destinationRsi, sourceRsi;
	private byte[] body, mac;

	private boolean isValidMessageNum(int messageNum) {
		return (messageNum >= MESSAGE_NUM_MIN) && (messageNum <= MESSAGE_NUM_MAX);
	}

	public OtarKmm(byte[] rawBytes) throws OtarKmmException {
		// One id byte and two length bytes plus the seven bytes DATA_LEN_MIN counts.
		if ((rawBytes.length) < 10) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR KMM?");
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset(); // start at buf zero

		messageId = OtarMessageId.valueOf(byteStream.read() & 0xFF);
		messageLen = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);
		int payloadByte = byteStream.read();
		// Control byte: bits 7-6 response kind, bits 5-4 the byte size of the message number
		// field, bits 3-2 MAC kind, bit 0 done.
		responseKind = (payloadByte & 0xC0) >> 6;
		int MN = (payloadByte & 0x30) >> 4;
		macKind = (payloadByte & 0x0C) >> 2;
		done = (payloadByte & 0x01) == 1;
		int rsi = ((byteStream.read() & 0xFF) << 16) + ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);
		destinationRsi = new OtarRsi(rsi);
		rsi = ((byteStream.read() & 0xFF) << 16) + ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);
		sourceRsi = new OtarRsi(rsi);

		messageNum = MESSAGE_NUM_NONE;
		if (MN > 0) {
			messageNum = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);
		}

		// Body length is what the length field leaves after the control byte, both ids, the
		// message number field and the MAC; e.g. length 20 with a message number and a DES MAC
		// gives 20 - 1 - 3 - 3 - 2 - 7 = 4 body bytes. A negative result yields an empty body.
		int bodyLen = messageLen - 1 - 3 - 3 - MN;
		int macLen = 0;
		if (macKind == MAC_ENHANCED) {
			macLen = 13;
		} else if (macKind == MAC_DES) {
			macLen = 7;
		}
		bodyLen -= macLen;
		body = new byte[(bodyLen < 0) ? 0 : bodyLen];
		if (body.length > 0) {
			try {
				byteStream.read(body);
			} catch (IOException e) {
				// should not occur
			}
		}
		mac = new byte[macLen];
		if (mac.length > 0) {
			try {
				byteStream.read(mac);
			} catch (IOException e) {
				// should not occur
			}
		}
	}

	public OtarKmm(OtarMessageId messageId, OtarRsi sourceRsi, OtarRsi destinationRsi) {
		this.messageId = messageId;
		messageLen = DATA_LEN_MIN;
		messageNum = MESSAGE_NUM_NONE;
		responseKind = OtarKmm.RESPONSE_NONE;
		macKind = OtarKmm.MAC_NONE;
		done = false;
		this.sourceRsi = sourceRsi;
		this.destinationRsi = destinationRsi;
		body = new byte[0];
		mac = new byte[0];
	}

	public byte[] asBytes() throws OtarKmmException {
		int byteVal;
		// Capacity is messageLen plus the id byte and the two length bytes.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(messageLen + 3);

		byteStream.write(messageId.value() & 0xFF);

		byteStream.write((messageLen >> 8) & 0xFF);
		byteStream.write(messageLen & 0xFF);

		byteVal = (responseKind & 0x03) << 6;
		// 0x20 puts 2 into the two-bit field the parser reads as the message number's byte count.
		byteVal += (isValidMessageNum(messageNum)) ? 0x20 : 0;
		byteVal += (macKind & 0x03) << 2;
		byteVal += (done) ? 0x01 : 0;
		byteStream.write(byteVal);

		byteVal = (destinationRsi.getRsi() >> 16) & 0xFF;
		byteStream.write(byteVal);
		byteVal = (destinationRsi.getRsi() >> 8) & 0xFF;
		byteStream.write(byteVal);
		byteVal = destinationRsi.getRsi() & 0xFF;
		byteStream.write(byteVal);
		byteVal = (sourceRsi.getRsi() >> 16) & 0xFF;
		byteStream.write(byteVal);
		byteVal = (sourceRsi.getRsi() >> 8) & 0xFF;
		byteStream.write(byteVal);
		byteVal = sourceRsi.getRsi() & 0xFF;
		byteStream.write(byteVal);

		if (isValidMessageNum(messageNum)) {
			byteVal = (messageNum >> 8) & 0xFF;
			byteStream.write(byteVal);
			byteVal = messageNum & 0xFF;
			byteStream.write(byteVal);
		}

		if (body.length > 0) {
			try {
				byteStream.write(body);
			} catch (IOException e) {
				// should not occur
			}
		}

		if (mac.length > 0) {
			try {
				byteStream.write(mac);
			} catch (IOException e) {
				// should not occur
			}
		}

		return byteStream.toByteArray();
	}

	public OtarMessageId getMessageId() {
		return messageId;
	}

	public int getMessageLen() {
		return messageLen;
	}

	public int getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(int messageNum) {
		if (!isValidMessageNum(messageNum)) {
			throw new IllegalArgumentException("Invalid Message Number, accepting: " + MESSAGE_NUM_MIN + " to " + MESSAGE_NUM_MAX);
		}
		// messageLen drops two bytes for an old number and adds two for the new one, so replacing
		// an existing number leaves it unchanged.
		if (isValidMessageNum(this.messageNum)) {
			messageLen -= 2;
		}
		this.messageNum = messageNum;
		if (isValidMessageNum(this.messageNum)) {
			messageLen += 2;
		}
	}

	public void clearMessageNum() {
		if (isValidMessageNum(messageNum)) {
			messageLen -= 2;
		}
		messageNum = MESSAGE_NUM_NONE;
	}

	public int getResponseKind() {
		return responseKind;
	}

	public void setResponseKind(int responseKind) {
		this.responseKind = responseKind;
	}

	public int getMacKind() {
		return macKind;
	}

	/**
	 * messageLen is not touched here; setMac adjusts it for the MAC bytes, and the parser derives
	 * the MAC length from this kind: 13 bytes for enhanced, 7 for DES, none otherwise.
	 */
	public void setMacKind(int macKind) {
		this.macKind = macKind;
	}

	public boolean isDone() {
		return done;
	}

	public void setDone(boolean done) {
		this.done = done;
	}

	public OtarRsi getDestinationRsi() {
		return destinationRsi;
	}

	public OtarRsi getSourceRsi() {
		return sourceRsi;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		// The old body's length is removed before the new one's is added, so messageLen tracks the
		// body without a full recount.
		messageLen -= this.body.length;
		this.body = (body == null) ? new byte[0] : body; // set to empty instead of null
		messageLen += this.body.length;
	}

	public byte[] getMac() {
		return mac;
	}

	public void setMac(byte[] mac) {
		messageLen -= this.mac.length;
		this.mac = (mac == null) ? new byte[0] : mac; // set to empty instead of null
		messageLen += this.mac.length;
	}
}
