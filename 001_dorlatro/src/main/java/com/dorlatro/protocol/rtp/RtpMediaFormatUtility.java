/*
 * Derives audio format details and timing from RTP packets. It handles only payload types 0 (G.711
 * mu-law) and 8 (G.711 A-law), each 8000 samples per second at one byte per sample. For any other
 * type, the format is null and the timing values are 0. Packets with no payload give null or 0,
 * except for the gap calculation, which uses only timestamps.
 */
package com.dorlatro.protocol.rtp;

import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Properties;

public class RtpMediaFormatUtility {

	public static AudioMediaFormat getAudioMediaFormat(RtpPacket rtpPacket) {
		
		if ((rtpPacket == null) || (rtpPacket.getPayload() == null) || (rtpPacket.getPayload().length <= 0)) {
			return null;
		}
		
		AudioMediaFormat amf = new AudioMediaFormat();
		Properties amfProps = new Properties();

		int pt = rtpPacket.getPayloadType();
		// The payload type is also stored as a custom property and serialised to XML, so a
		// consumer can read it back without the codec mapping.
		amfProps.setProperty("rtp.audio.pt", "" + pt);
		if (pt == 0) {
			amf.codecType = AudioCodecType.G711U;
			amf.sampleRate = 8000;
			amf.bitsPerSample = 8;
			amf.bitRate = 64000;
			amf.noOfChannels = 1;
			amf.frameRate = 0;
			amf.bytesPerFrame = 0;
			amf.isBigEndian = false;
		} else if (pt == 8) {
			amf.codecType = AudioCodecType.G711A;
			amf.sampleRate = 8000;
			amf.bitsPerSample = 8;
			amf.bitRate = 64000;
			amf.noOfChannels = 1;
			amf.frameRate = 0;
			amf.bytesPerFrame = 0;
			amf.isBigEndian = false;
		} else {
			return null;
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try { 
			// If serialising fails, customProperties is left as AudioMediaFormat sets it by
			// default, and the format is still returned.
			amfProps.storeToXML(baos, null);
			amf.customProperties = baos.toByteArray();
		} catch (IOException e) {
			// ignore
		}
		
		return amf;
	}
	
	public static long getTimeStampIncrement(RtpPacket rtpPacket) {
		
		if ((rtpPacket == null) || (rtpPacket.getPayload() == null) || (rtpPacket.getPayload().length <= 0)) {
			return 0;
		}

		long increment = 0;
		
		int pt = rtpPacket.getPayloadType();
		if (pt == 0) {
			// At one byte per sample, the timestamp advances by one per payload byte. For example,
			// 160 bytes gives an increment of 160.
			increment = rtpPacket.getPayload().length;
		} else if (pt == 8) {
			increment = rtpPacket.getPayload().length;
		}
		
		return increment;
	}
	
	public static long getPayloadDuration(RtpPacket rtpPacket) {
		
		if ((rtpPacket == null) || (rtpPacket.getPayload() == null) || (rtpPacket.getPayload().length <= 0)) {
			return 0;
		}

		long ms = 0;
		
		int pt = rtpPacket.getPayloadType();
		if (pt == 0) {
			// At 8000 samples per second there are 8 samples per millisecond. For example, 160
			// bytes / 8 = 20 ms; longValue then drops any fraction, so 164 bytes gives 20.
			BigDecimal sd = BigDecimal.valueOf(rtpPacket.getPayload().length).divide(BigDecimal.valueOf(8), 5, RoundingMode.HALF_UP);
			return sd.longValue();
		} else if (pt == 8) {
			BigDecimal sd = BigDecimal.valueOf(rtpPacket.getPayload().length).divide(BigDecimal.valueOf(8), 5, RoundingMode.HALF_UP);
			return sd.longValue();
		}
		
		return ms;
	}
	
	public static long getGapDuration(long lastTimeStamp, RtpPacket rtpPacket) {
		
		if (rtpPacket == null) return 0;

		long ms = 0;
		
		int pt = rtpPacket.getPayloadType();
		if (pt == 0) {
			// The timestamp difference divided by 8 gives milliseconds. For example, 1600 - 0 =
			// 1600 gives 200 ms. A later packet with a smaller timestamp gives a negative result.
			BigDecimal sd = BigDecimal.valueOf(rtpPacket.getTimeStamp() - lastTimeStamp).divide(BigDecimal.valueOf(8), 5, RoundingMode.HALF_UP);
			return sd.longValue();
		} else if (pt == 8) {
			BigDecimal sd = BigDecimal.valueOf(rtpPacket.getTimeStamp() - lastTimeStamp).divide(BigDecimal.valueOf(8), 5, RoundingMode.HALF_UP);
			return sd.longValue();
		}
		
		return ms;
	}
}
