package com.dorlatro.protocol.omni.rtp;

/**
 * Omnitronics RTP header extension (profile 0x1000). The layout is not
 * written down anywhere in this project; the decoders here and the element
 * classes are designed together:
 * <pre>
 * 0-1  profile ID 0x1000
 * 2-3  length in 32-bit words after this word
 * 4    element type ({@link OmniRtpElementType})
 * 5-7  element header (see the element classes)
 * 8-   element data
 * </pre>
 */
public class OmniRtpExtension {

	public static final int EXTENSION_ID = 0x1000;
	protected static final int HEADER_LEN = 8;

	private OmniRtpElementType elementType;
	protected byte[] rawBytes;

	/**
	 * Parses the raw bytes of an Omnitronics RTP header extension (as
	 * {@link com.dorlatro.protocol.rtp.RtpPacket#getExtension()} gives them).
	 * 
	 * @param rawBytes Extension bytes, starting with the profile ID
	 * @throws OmniRtpException Not an Omnitronics RTP extension
	 */
	public OmniRtpExtension(byte[] rawBytes) throws OmniRtpException {
		if ((rawBytes == null) || (rawBytes.length < HEADER_LEN)) {
			throw new OmniRtpException("Not enough bytes in buffer - is it an Omnitronics RTP extension?");
		}
		int extensionId = ((rawBytes[0] & 0xFF) << 8) + (rawBytes[1] & 0xFF);
		if (extensionId != EXTENSION_ID) {
			throw new OmniRtpException("Unknown extension ID in packet - is it an Omnitronics RTP extension?");
		}
		int words = ((rawBytes[2] & 0xFF) << 8) + (rawBytes[3] & 0xFF);
		if (rawBytes.length != (words + 1) * 4) {
			throw new OmniRtpException("Incorrect length in packet - is it an Omnitronics RTP extension?");
		}
		this.rawBytes = rawBytes;
		elementType = OmniRtpElementType.valueOf(rawBytes[4] & 0xFF);
	}

	/**
	 * Parses an extension that must carry the given element.
	 */
	protected OmniRtpExtension(byte[] rawBytes, OmniRtpElementType expected, int minLen) throws OmniRtpException {
		this(rawBytes);
		if (elementType != expected) {
			throw new OmniRtpException("Omnitronics RTP extension holds " + elementType + ", not " + expected);
		}
		if (rawBytes.length < minLen) {
			throw new OmniRtpException("Not enough bytes in buffer - is it an Omnitronics " + expected + "?");
		}
	}

	public OmniRtpElementType getElementType() {
		return elementType;
	}

	protected int getInt(int offset) {
		return ((rawBytes[offset] & 0xFF) << 24) | ((rawBytes[offset + 1] & 0xFF) << 16)
				| ((rawBytes[offset + 2] & 0xFF) << 8) | (rawBytes[offset + 3] & 0xFF);
	}
}
