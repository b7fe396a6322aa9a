package com.dorlatro.protocol.issi.rtp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Layout: a frame type byte, a 13-byte voice frame, then 3 low speed data bytes for
 * FRFRAME9/FRFRAME18 or 4 encryption sync bytes for FRFRAME12..FRFRAME17. Other types carry no
 * extra bytes.
 */
public class IssiFullRateVoice extends IssiBlock {
	/** Speech encoding */
	public static final int FR1 = 194;
	/** Speech encoding */
	public static final int FR2 = 195;
	/** Speech encoding */
	public static final int FR3 = 196;
	/** Speech encoding */
	public static final int FR4 = 197;
	/** Speech encoding */
	public static final int FR5 = 198;
	/** Speech encoding */
	public static final int FR6 = 199;
	/** Speech encoding */
	public static final int FR7 = 200;
	/** Speech encoding */
	public static final int FR8 = 201;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with low speed data
 	 */
	public static final int FRFRAME9 = 106;
	/** Speech encoding */
	public static final int FR10 = 203;
	/** Speech encoding */
	public static final int FR11 = 204;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME12 = 109;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME13 = 110;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME14 = 111;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME15 = 112;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME16 = 113;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with encryption synchronization data
 	 */
	public static final int FRFRAME17 = 114;
	/**
	 * Speech encoding<br/>
	 * This encoding is used with low speed data
 	 */
	public static final int FRFRAME18 = 115;

	/** Expected length of compressed voice data */
	public static final int VOICE_FRAME_LEN = 13;
	/** Expected length of low speed data */
	public static final int LSD_FRAME_LEN = 3;
	/** Expected length of encryption synchronization data */
	public static final int ESS_FRAME_LEN = 4;

	/**
	 * 13 + 1 = 14. With low speed data the block is 17 bytes, and with encryption sync data it is
	 * 18.
	 */
	private static final int PACKET_LEN = VOICE_FRAME_LEN + 1;
	private static final int LSD_PACKET_LEN = PACKET_LEN + LSD_FRAME_LEN;
	private static final int ESS_PACKET_LEN = PACKET_LEN + ESS_FRAME_LEN;
	
	private int frameType;
	private byte[] voiceFrame;
	private byte[] frameSpecificData;

	protected IssiFullRateVoice(byte[] bytes) throws IssiRtpException {
		this(bytes, 0);
	}
	
	protected IssiFullRateVoice(byte[] bytes, int offset) throws IssiRtpException
	{
		if (bytes.length - offset < PACKET_LEN)
			throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
				
		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		buffer.reset();
		buffer.skip(offset);
		
		frameType = buffer.read() & 0xFF;
		if (frameType == FRFRAME9 || frameType == FRFRAME18) {
			if (bytes.length - offset < LSD_PACKET_LEN)
				throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
		} else if (frameType >= FRFRAME12 && frameType <= FRFRAME17) {
			if (bytes.length - offset < ESS_PACKET_LEN)
				throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
			
		}
		
		voiceFrame = new byte[VOICE_FRAME_LEN];
		// On the wire, the voice frame's last 11 bytes come before its first 2. Wire bytes 1..11
		// go to voiceFrame[2..12] and wire bytes 12..13 go to voiceFrame[0..1]. asBytes applies
		// the same split, so a round trip restores the wire order.
		buffer.read(voiceFrame, 2, 11);
		buffer.read(voiceFrame, 0, 2);

		if (frameType == FRFRAME9 || frameType == FRFRAME18) {
			frameSpecificData = new byte[LSD_FRAME_LEN];
			try {
				buffer.read(frameSpecificData);
			} catch (IOException ioe) {
				throw new IssiRtpException("Cannot extract low speed data", ioe);
			}
		} else if (frameType >= FRFRAME12 && frameType <= FRFRAME17) {
			frameSpecificData = new byte[ESS_FRAME_LEN];
			try {
				buffer.read(frameSpecificData);
			} catch (IOException ioe) {
				throw new IssiRtpException("Cannot extract encryption sync data", ioe);
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#size()
	 */
	protected int size() {
		// 14, 17 or 18, depending on whether extra data is present and how long it is.
		return PACKET_LEN + (frameSpecificData != null ? frameSpecificData.length : 0);
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#asBytes()
	 */
	protected byte[] asBytes() throws IssiRtpException
	{
		if (voiceFrame == null)
			throw new IssiRtpException("Missing voice frame");
		// A type that requires extra data but has none is refused here rather than encoded short.
		if (frameSpecificData == null) {
			if (frameType == FRFRAME9 || frameType == FRFRAME18)
				throw new IllegalArgumentException("Missing low speed data");
			else if (frameType >= FRFRAME12 && frameType <= FRFRAME17)
				throw new IllegalArgumentException("Missing encryption sync data");
		}
		
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(size());
		buffer.write(frameType & 0xFF);
		buffer.write(voiceFrame, 2, 11);
		buffer.write(voiceFrame, 0, 2);
		if (frameSpecificData != null)
			buffer.write(frameSpecificData, 0, frameSpecificData.length);
		
		return buffer.toByteArray();
	}

    /**
     * Create a new ISSI full rate voice block.
     */
    public IssiFullRateVoice(int frameType) {
        // The header starts at 14 octets. setFrameSpecificData raises it when extra data is
        // attached.
        super(new IssiBlockHeader(
        			0, PACKET_LEN));
        this.frameType = frameType;
        voiceFrame = null;
        frameSpecificData = null;
    }

	public int getFrameType() {
		return frameType;
	}

	public byte[] getVoiceFrame() {
		return voiceFrame;
	}

	public void setVoiceFrame(byte[] voiceFrame) {
		if (voiceFrame == null || voiceFrame.length != VOICE_FRAME_LEN)
			throw new IllegalArgumentException("Ill formated voice frame");
		// Keeps the caller's array, so later changes to it change the encoded bytes.
		this.voiceFrame = voiceFrame;
	}

	public byte[] getFrameSpecificData() {
		return frameSpecificData;
	}

	public void setFrameSpecificData(byte[] frameSpecificData) {
		// Only the LSD and ESS frame types get a length check. Other types accept any array.
		if (frameType == FRFRAME9 || frameType == FRFRAME18) {
			if (frameSpecificData == null || frameSpecificData.length != LSD_FRAME_LEN)
				throw new IllegalArgumentException("Ill formated low speed data");
		} else if (frameType >= FRFRAME12 && frameType <= FRFRAME17) {
			if (frameSpecificData == null || frameSpecificData.length != ESS_FRAME_LEN)
				throw new IllegalArgumentException("Ill formated encryption sync data");
		}
		
		this.frameSpecificData = frameSpecificData;
        // Keeps the header octet count equal to size(), for example 14 + 3 = 17 with low speed
        // data.
        getHeader().setOctetCount(PACKET_LEN + this.frameSpecificData.length);
	}
}
