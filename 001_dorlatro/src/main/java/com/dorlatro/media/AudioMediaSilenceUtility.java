package com.dorlatro.media;

import java.util.Arrays;

/**
 * Utility class for providing various silence patterns for audio media.
 */
public class AudioMediaSilenceUtility {
	
	/**
	 * Public method for determining the most appropriate form of silence for a given codec.  In most
	 * cases silence is represented by all zeros, however, some codecs (such as G.711) use
	 * alternative patterns which ensure silence remains silence when encoded.
	 * 
	 * @param amf  Audio format for which a silence buffer is required
	 * @param sampleCnt  Number of samples of silence required
	 * 
	 * @return  Byte array containing silence for the codec
	 */
	public static byte[] getSilenceSamples(AudioMediaFormat amf, int sampleCnt) {
		
		// determine the length of the required byte buffer
		int byteCnt = (int)(sampleCnt * AudioMediaFormatUtility.getBytesPerSample(amf));
		
		// nothing to build without at least one sample
		if (sampleCnt <= 0)
			return new byte[0];
		// byteCnt is worked out before the sample check but only used after it. For example, 160
		// samples at 2 bytes per sample gives 320 bytes.
		byte[] silenceBuffer = new byte[byteCnt];
		
		// default to all zeros (null audio) for most codecs
		switch (amf.codecType) {
		// G.711 uses one byte per sample, so filling every byte with the codec's silence pattern
		// gives one silent sample per byte.
		case G711A:
			Arrays.fill(silenceBuffer, (byte)0xD5);  // -43
			break;
			
		case G711U:
			Arrays.fill(silenceBuffer, (byte)0xFF);  // -1
			break;
			
		default:
			// New arrays are already zero; this fill only keeps the default case explicit.
			Arrays.fill(silenceBuffer, (byte)0x00);
			break;
		}
		
		return silenceBuffer;
	}
	
	/**
	 * Public method for filling a byte buffer with silence samples.
	 * 
	 * @param amf	Audio format of the stream
	 * @param dstBuf	Destination byte buffer
	 * 
	 * @return  Number of samples written into byte buffer
	 */
	public static int getSilenceBytes(AudioMediaFormat amf, byte[] dstBuf) {
		// Fills the whole buffer starting at offset 0.
		return getSilenceBytes(amf, dstBuf, 0, dstBuf.length);
	}
	
	/**
	 * Public method for filling a byte buffer with silence samples.
	 * 
	 * @param amf	Audio format of the stream
	 * @param dstBuf	Destination byte buffer
	 * @param dstBufOffset	Offset into destination byte buffer
	 * @param maxByteCnt	Maximum number of bytes to write into byte buffer; must contain an integral number of samples
	 * 
	 * @return  Number of samples written into byte buffer
	 */
	public static int getSilenceBytes(AudioMediaFormat amf, byte[] dstBuf, int dstBufOffset, int maxByteCnt) {
		
		// determine the number of whole samples that fit
		int sampleCnt = maxByteCnt / AudioMediaFormatUtility.getBytesPerSample(amf);
		
		// nothing to write without at least one sample
		if (sampleCnt <= 0)
			return 0;
		// Trailing bytes that don't make a whole sample are left untouched. For example,
		// maxByteCnt 7 at 2 bytes per sample writes 3 samples, or 6 bytes. The return value counts
		// samples, not bytes.
		byte[] silenceBuffer = AudioMediaSilenceUtility.getSilenceSamples(amf, sampleCnt);
		
		// copy the silence samples into the destination buffer
		for (int idx = 0; idx < silenceBuffer.length; idx++) {
			// The caller must ensure dstBufOffset plus the bytes written fits inside dstBuf, or
			// the array index is out of bounds.
			dstBuf[dstBufOffset + idx] = silenceBuffer[idx];
		}
		
		return sampleCnt;
	}
	
	/**
	 * Public method for returning enough silence to fill the specified duration.
	 * 
	 * @param amf	Audio format of the stream
	 * @param ms	Number of milliseconds to return as silence
	 * 
	 * @return Byte array of silence samples
	 */
	public static byte[] getSilenceMs(AudioMediaFormat amf, long ms) {
		
		// calculate the number of samples required
		int sampleCnt = Math.round(AudioMediaFormatUtility.getSamplesInDuration(amf, ms));
		// The sample count is rounded, so a very short duration can round to zero and return an
		// empty array.
		if (sampleCnt <= 0)
			return new byte[0];
		
		// build the array of silence samples
		byte[] silenceBuffer = AudioMediaSilenceUtility.getSilenceSamples(amf, sampleCnt);
		return silenceBuffer;
	}	
	
}
