/*
 * Parses a 28-byte AIS RTP header extension into typed fields, and raises AisRtpException on a
 * wrong size, a wrong ID, a short length field or an unknown code. The constructor reads the bytes
 * in a fixed order through one ByteArrayInputStream, taking multi-byte values big-endian and
 * splitting packed bytes into nibbles and bit fields. It hands raw bits to AisFadingControl,
 * AisCallType and AisServiceOptions, which decode them on demand, and maps coded fields to the
 * AisDataType, AisStartReason, AisEndReason and AisEncryptionType enums. All fields are set in the
 * constructor, and the getters only read them back.
 */
package com.dorlatro.protocol.ais.rtp;

import java.io.ByteArrayInputStream;

public class AisRtpExtension {

	/**
	 * Byte layout: 0-1 ID, 2-3 length, 4 frame number, 5-7 destination, 8 skipped, 9-11 source,
	 * 12-15 base station, 16-19 packed fields, 20 service options, 21 signal quality, 22
	 * encryption type, 23 key ID, 24-27 vector, 28 bytes in all.
	 */
	private static final int PACKET_LEN = 28;
	/**
	 * Smallest accepted value of the length field; larger values pass and are not used further.
	 */
	private static final int LENGTH = 6;
	public static final int EXTENSION_ID = 0xe000;

	private int frameNumber;
	private int destinationAddress;
	private int sourceAddress;
	private int baseStation;
	private int protocolMajor;
	private int protocolMinor;
	private int colorCode;
	private AisFadingControl fadingControl;
	private AisDataType dataType;
	private AisCallType callType;
	private int streamSource;
	private AisStartReason startReason;
	private AisEndReason endReason;
	private AisServiceOptions serviceOptions;
	private int signalQuality;
	private AisEncryptionType encryptionType;
	private int encryptionKeyId;
	private byte[] encryptionVector;
	
	/**
	 * Parses the raw bytes of an AIS RTP header extension.
	 * 
	 * @param rawBytes
	 * @throws AisRtpException
	 */
	public AisRtpExtension(byte[] rawBytes) throws AisRtpException {

		// The size must match exactly, so shorter and longer arrays are both rejected and every
		// later read finds a byte.
		if (rawBytes.length != PACKET_LEN) {
			throw new AisRtpException("Not enough bytes in buffer - is it an AIS extension?");
		}

		// wrap byte buffer in manipulation class
		ByteArrayInputStream bis = new ByteArrayInputStream(rawBytes);
		bis.reset();
			
		// extension ID
		int extensionId = (bis.read() << 8) + bis.read();
		// The first two bytes form the ID big-endian, so bytes 0xE0 0x00 give 0xe000.
		if (extensionId != EXTENSION_ID) {
			throw new AisRtpException("Unknown extension ID in packet - is it an AIS extension?");
		}
		
		// length
		int length = (bis.read() << 8) + bis.read();
		if (length < LENGTH) {
			throw new AisRtpException("Incorrect length in packet - is it an AIS extension?");
		}
		
		// frame number
		int oneByte = bis.read();
		// Only the low nibble holds the frame number, 0 to 15; the high nibble is dropped.
		this.frameNumber = (oneByte & 0xf);
		
		// destination address
		this.destinationAddress = (bis.read() << 16) + (bis.read() << 8) + bis.read();
		
		// skip one byte
		bis.read();
		
		// source address
		this.sourceAddress = (bis.read() << 16) + (bis.read() << 8) + bis.read();

		// base station
		this.baseStation = (bis.read() << 24) + (bis.read() << 16) + (bis.read() << 8) + bis.read();
		
		// - protocol major and minor
		oneByte = bis.read();
		// A byte of 0x21 gives major 2 and minor 1.
		this.protocolMajor = (oneByte & 0xf0) >> 4;
		this.protocolMinor = oneByte & 0xf;
		
		// - colorcode and fading control
		oneByte = bis.read();
		// The high nibble is the color code, and the low nibble goes whole to AisFadingControl for
		// its PTT and dispatcher bits.
		this.colorCode = (oneByte & 0xf0) >> 4;
		this.fadingControl = new AisFadingControl(oneByte & 0xf);
		
		// - data and call type
		oneByte = bis.read();
		int dataType = (oneByte & 0xf0) >> 4;
		// Only codes 0 to 2 are known, so high-nibble values 3 to 15 throw.
		if (dataType == 0) {
			this.dataType = AisDataType.NORMAL_RTP;
		} else if (dataType == 1) {
			this.dataType = AisDataType.VOICE_LC_HEADER;
		} else if (dataType == 2) {
			this.dataType = AisDataType.TERMINATOR_WITH_LC;
		} else {
			throw new AisRtpException("AIS data type not implemented: " + dataType);
		}
		
		// The low nibble of the same byte carries the call-type flags.
		this.callType = new AisCallType(oneByte & 0xf);
		
		// - stream source and start/end reason
		oneByte = bis.read();
		
		// A byte of 0x51 splits into stream source 1 from bits 7-6, start reason 1 (NORMAL_START)
		// from bits 5-4, and end reason 1 (NORMAL_END) from the low nibble.
		this.streamSource = (oneByte & 0xc0) >> 6;
		
		int startReason = (oneByte & 0x30) >> 4;
		if (startReason == 0) {
			this.startReason = AisStartReason.OVER_CONTINUES;
		} else if (startReason == 1) {
			this.startReason = AisStartReason.NORMAL_START;
		} else if (startReason == 2) {
			this.startReason = AisStartReason.LATE_ENTRY;
		} else if (startReason == 3) {
			this.startReason = AisStartReason.NOT_START;
		} else {
			throw new AisRtpException("AIS start reason not implemented: " + startReason);
		}
		
		// The end reason uses a full nibble, so codes 4 to 15 throw.
		int endReason = oneByte & 0xf;
		if (endReason == 0) {
			this.endReason = AisEndReason.OVER_CONTINUES;
		} else if (endReason == 1) {
			this.endReason = AisEndReason.NORMAL_END;
		} else if (endReason == 2) {
			this.endReason = AisEndReason.FADE;
		} else if (endReason == 3) {
			this.endReason = AisEndReason.OTHER;
		} else {
			throw new AisRtpException("AIS end reason not implemented: " + endReason);
		}
		
		// - ais service options
		this.serviceOptions = new AisServiceOptions(bis.read());
		
		// - signal quality
		this.signalQuality = bis.read();

		// - encryption type
		oneByte = bis.read();
		// Only the low nibble is checked, and the high nibble is ignored; codes 0, 3 and 7 to 14
		// throw.
		int encryptionType = oneByte & 0xf;
		if (encryptionType == 1) {
			this.encryptionType = AisEncryptionType.ARC4;
		} else if (encryptionType == 2) {
			this.encryptionType = AisEncryptionType.DES;
		} else if (encryptionType == 4) {
			this.encryptionType = AisEncryptionType.AES128;
		} else if (encryptionType == 5) {
			this.encryptionType = AisEncryptionType.AES256;
		} else if (encryptionType == 6) {
			this.encryptionType = AisEncryptionType.PROPRIETARY;
		} else if (encryptionType == 0xf) {
			this.encryptionType = AisEncryptionType.NONE;
		} else {
			throw new AisRtpException("AIS encryption type not implemented: " + encryptionType);
		}
		
		// - key id
		this.encryptionKeyId = bis.read();

		// - encryption vector
		this.encryptionVector = new byte[4];
		// The last four bytes are the vector, and a read that returns fewer than four raises an
		// error.
		if (bis.read(this.encryptionVector, 0, this.encryptionVector.length) != this.encryptionVector.length) {
			throw new AisRtpException("Cannot read encryptionn initialisation bytes");
		}
		
	}

	public int getFrameNumber() {
		return frameNumber;
	}

	public int getDestinationAddress() {
		return destinationAddress;
	}

	public int getSourceAddress() {
		return sourceAddress;
	}

	public int getBaseStation() {
		return baseStation;
	}

	public int getProtocolMajor() {
		return protocolMajor;
	}

	public int getProtocolMinor() {
		return protocolMinor;
	}

	public int getColorCode() {
		return colorCode;
	}

	public AisFadingControl getFadingControl() {
		return fadingControl;
	}

	public AisDataType getDataType() {
		return dataType;
	}

	public AisCallType getCallType() {
		return callType;
	}

	public int getStreamSource() {
		return streamSource;
	}

	public AisStartReason getStartReason() {
		return startReason;
	}

	public AisEndReason getEndReason() {
		return endReason;
	}

	public AisServiceOptions getServiceOptions() {
		return serviceOptions;
	}

	public int getSignalQuality() {
		return signalQuality;
	}

	public AisEncryptionType getEncryptionType() {
		return encryptionType;
	}

	public int getEncryptionKeyId() {
		return encryptionKeyId;
	}

	public byte[] getEncryptionVector() {
		return encryptionVector;
	}
	
}
