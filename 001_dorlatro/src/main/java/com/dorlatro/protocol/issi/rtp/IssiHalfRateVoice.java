/*
 * Decodes a half rate voice block whose type sits in the top nibble of its first octet. Types 1-5
 * pack four 8-octet voice frames plus a time slot and ESS bytes into 33 octets. Type 6 packs two
 * frames into 16 octets, followed by a 12- or 21-octet extension chosen by two bits of the
 * sixteenth octet. Each frame is read into an 8-octet working buffer whose first octet repeats the
 * last octet of the previous chunk, then realigned with BitUtility. The int constructor and
 * setDecodedEss keep the header octet count in step with the type and the extension size.
 */
package com.dorlatro.protocol.issi.rtp;

import com.dorlatro.util.BitUtility;

import java.io.ByteArrayInputStream;

public class IssiHalfRateVoice extends IssiBlock {
	/** Speech encoding */
	public static final int HR1 = 1;
	/** Speech encoding */
	public static final int HR2 = 2;
	/** Speech encoding */
	public static final int HR3 = 3;
	/** Speech encoding */
	public static final int HR4 = 4;
	/** Speech encoding */
	public static final int HR5 = 5;
	/** Speech encoding */
	public static final int HR6 = 6;

	/** Expected length of compressed voice data */
	public static final int VOICE_FRAME_LEN = 8;
	
	/**
	 * 33 octets: the four overlapping voice chunks use 8 + 7 + 7 + 7 = 29 octets, and the tail
	 * uses 4 more.
	 */
	private static final int HR4V_PACKET_LEN = 4 * VOICE_FRAME_LEN + 1;
	/**
	 * 16 octets: two chunks use 8 + 7 = 15, and one more octet carries time slot and
	 * extension-selector bits.
	 */
	private static final int HR2V_PACKET_LEN = 2 * VOICE_FRAME_LEN;
	/**
	 * Type 6 extension sizes are 12 octets when the selector bits are zero and 21 otherwise,
	 * giving whole blocks of 28 or 37 octets.
	 */
	private static final int HR2V_EXT0_LEN = 12;
	private static final int HR2V_EXT1_LEN = 21;
	
	private int frameType;
	private int tdmaTimeSlot;		// 4-bit value, 0..15
	private byte[] voiceFrames;
	boolean decodedEss;
	private byte[] essInformation;

	protected IssiHalfRateVoice(byte[] bytes) throws IssiRtpException {
		this(bytes, 0);
	}

	protected IssiHalfRateVoice(byte[] bytes, int offset) throws IssiRtpException
	{
		// Only one chunk is needed to learn the type; the full length for that type is checked in
		// the switch.
		if (bytes.length - offset < VOICE_FRAME_LEN)
			throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");

		ByteArrayInputStream buffer = new ByteArrayInputStream(bytes);
		buffer.reset();
		buffer.skip(offset);
		
		byte[] internalBuffer = new byte[VOICE_FRAME_LEN];
		buffer.read(internalBuffer, 0, internalBuffer.length);
		frameType = (internalBuffer[0] & 0xF0) >> 4;
		switch (frameType) {
		case HR1:
		case HR2:
		case HR3:
		case HR4:
		case HR5:
			if (bytes.length - offset < HR4V_PACKET_LEN)
				throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
			break;
		case HR6:
			if (bytes.length - offset < HR2V_PACKET_LEN)
				throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
			break;
		default:
			throw new IssiRtpException("Unsupported ISSI half rate voice frame: " + frameType);
		}
		
		// 16 octets of frames for type 6, 32 for the other types.
		int voiceFrameLen = VOICE_FRAME_LEN * (frameType == HR6 ? 2 : 4);
		voiceFrames = new byte[voiceFrameLen];
		// Saved before the calls below rework internalBuffer, because this octet becomes the first
		// octet of the next chunk.
		int bitsCarriedByte = internalBuffer[7];
		// The clear and shift widths step by one bit in each later chunk: 4 and 3 here, then 5 and
		// 2, 6 and 1, and 7 with no shift.
		BitUtility.netClear(internalBuffer, 0, 4);
		BitUtility.netShiftRight(internalBuffer, 3);
		BitUtility.netRotateRight(internalBuffer, 8);
		System.arraycopy(internalBuffer, 0, voiceFrames, 0, internalBuffer.length);
		
		// The carried octet fills slot 0, so only seven new octets are read for this chunk.
		internalBuffer[0] = (byte) (bitsCarriedByte & 0xFF);
		buffer.read(internalBuffer, 1, VOICE_FRAME_LEN - 1);
		bitsCarriedByte = internalBuffer[7];
		BitUtility.netClear(internalBuffer, 0, 5);
		BitUtility.netShiftRight(internalBuffer, 2);
		BitUtility.netRotateRight(internalBuffer, 8);
		System.arraycopy(internalBuffer, 0, voiceFrames, VOICE_FRAME_LEN, internalBuffer.length);
		
		if (frameType != HR6) {
			internalBuffer[0] = (byte) (bitsCarriedByte & 0xFF);
			buffer.read(internalBuffer, 1, VOICE_FRAME_LEN - 1);
			bitsCarriedByte = internalBuffer[7];
			BitUtility.netClear(internalBuffer, 0, 6);
			BitUtility.netShiftRight(internalBuffer, 1);
			BitUtility.netRotateRight(internalBuffer, 8);
			System.arraycopy(internalBuffer, 0, voiceFrames, 2 * VOICE_FRAME_LEN, internalBuffer.length);
			
			internalBuffer[0] = (byte) (bitsCarriedByte & 0xFF);
			buffer.read(internalBuffer, 1, VOICE_FRAME_LEN - 1);
			BitUtility.netClear(internalBuffer, 0, 7);
			BitUtility.netRotateRight(internalBuffer, 8);
			System.arraycopy(internalBuffer, 0, voiceFrames, 3 * VOICE_FRAME_LEN, internalBuffer.length);
			
			// For the four tail octets, the time slot is the top nibble of the first, and after a
			// 4-bit left shift the first three octets become essInformation.
			internalBuffer = new byte[4];
			buffer.read(internalBuffer, 0, internalBuffer.length);
			tdmaTimeSlot = (internalBuffer[0] & 0xF0) >> 4;
			BitUtility.netShiftLeft(internalBuffer, 4);
			
			essInformation = new byte[internalBuffer.length - 1];
			for (int i = 0; i < essInformation.length; i++)
				essInformation[i] = internalBuffer[i];
		} else {
			// The slot is split across octets, taking the low two bits of the carried octet and
			// the top two bits of the next. Carried 0x02 and next 0x40 give (2 << 2) + 1 = 9.
			tdmaTimeSlot = (bitsCarriedByte & 0x03) << 2;
			int b = buffer.read();
			tdmaTimeSlot += (b & 0xC0) >> 6;
			// Bits 5-4 of that octet choose the extension: both zero selects the 12-octet form,
			// anything else the 21-octet form, and each length is checked before reading.
			decodedEss = ((b & 0x30) == 0);
			if (decodedEss) {
				if (bytes.length - offset < HR2V_PACKET_LEN + HR2V_EXT0_LEN)
					throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
				// The shared octet is placed first and the buffer is shifted left 4 bits, so 12
				// octets are copied out of a 13-octet buffer; the 21-octet branch works the same
				// way.
				internalBuffer = new byte[HR2V_EXT0_LEN + 1];
				internalBuffer[0] = (byte) (b & 0xFF);
				buffer.read(internalBuffer, 1, internalBuffer.length - 1);
				BitUtility.netShiftLeft(internalBuffer, 4);
				essInformation = new byte[HR2V_EXT0_LEN];
				for (int i = 0; i < essInformation.length; i++)
					essInformation[i] = internalBuffer[i];
			} else {
				if (bytes.length - offset < HR2V_PACKET_LEN + HR2V_EXT1_LEN)
					throw new IssiRtpException("Not enough bytes in buffer - is it an ISSI block?");
				internalBuffer = new byte[HR2V_EXT1_LEN + 1];
				internalBuffer[0] = (byte) (b & 0xFF);
				buffer.read(internalBuffer, 1, internalBuffer.length - 1);
				BitUtility.netShiftLeft(internalBuffer, 4);
				essInformation = new byte[HR2V_EXT1_LEN];
				for (int i = 0; i < essInformation.length; i++)
					essInformation[i] = internalBuffer[i];
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#size()
	 */
	protected int size() {
		// Derived from the type, and for type 6 also from decodedEss; an unknown type gives 0.
		switch (frameType) {
		case HR1:
		case HR2:
		case HR3:
		case HR4:
		case HR5:
			return HR4V_PACKET_LEN;
		case HR6:
			return HR2V_PACKET_LEN + (decodedEss ? HR2V_EXT0_LEN : HR2V_EXT1_LEN);
		}
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.dorlatro.protocol.issi.rtp.IssiBlock#asBytes()
	 */
	protected byte[] asBytes() throws IssiRtpException
	{
		if (voiceFrames == null)
			throw new IssiRtpException("Missing voice frame");
		if (essInformation == null)
			throw new IssiRtpException("Missing ESS information");
		throw new UnsupportedOperationException();
	}

    /**
     * Create a new ISSI half rate voice block.
     */
    public IssiHalfRateVoice(int frameType) {
        super(new IssiBlockHeader(
        			0, HR4V_PACKET_LEN));
        // Type 6 starts with the 12-octet extension to match decodedEss being set true below;
        // other types keep 33 octets.
        if (frameType == HR6)
        	getHeader().setOctetCount(HR2V_PACKET_LEN + HR2V_EXT0_LEN);
        this.frameType = frameType;
        tdmaTimeSlot = 0xF;
        voiceFrames = null;
        decodedEss = true;
        essInformation = null;
    }

	public int getFrameType() {
		return frameType;
	}

	public int getTdmaTimeSlot() {
		return tdmaTimeSlot;
	}

	public void setTdmaTimeSlot(int tdmaTimeSlot) {
		this.tdmaTimeSlot = tdmaTimeSlot;
	}

	public byte[] getVoiceFrames() {
		return voiceFrames;
	}

	public void setVoiceFrames(byte[] voiceFrames) {
		// Any length that is a multiple of 8, including zero, is accepted.
		if (voiceFrames == null || voiceFrames.length % VOICE_FRAME_LEN != 0)
			throw new IllegalArgumentException("Ill formated voice frame");
		this.voiceFrames = voiceFrames;
	}

	public boolean isDecodedEss() {
		return decodedEss;
	}

	public void setDecodedEss(boolean decodedEss) {
		// Only type 6 has a size that depends on this flag, so other types leave the header count
		// unchanged.
		if (frameType == HR6) {
			if (decodedEss)
				getHeader().setOctetCount(HR2V_PACKET_LEN + HR2V_EXT0_LEN);
			else
				getHeader().setOctetCount(HR2V_PACKET_LEN + HR2V_EXT1_LEN);
		}
		this.decodedEss = decodedEss;
	}

	public byte[] getEssInformation() {
		return essInformation;
	}

	public void setEssInformation(byte[] essInformation) {
		if (essInformation == null || essInformation.length <= 0)
			throw new IllegalArgumentException("Ill formated ESS information");
		if (frameType == HR6 && !decodedEss) {
			// 21 octets required
		}
		this.essInformation = essInformation;
	}
}
