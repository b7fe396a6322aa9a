package com.dorlatro.media;

/**
 * Utility class for manipulating audio media samples
 *
 */
public class AudioMediaSampleUtility {
  /**
   * @param amf
   * @param bb audio samples for a single channel
   * @return converts audio buffers from mono to stereo
   */
  public static byte[] monoToStereo(AudioMediaFormat amf, byte[] bb) {
    // Works in place: bb must be twice the mono length, with the mono samples in its first half.
    // Copying runs backwards so no unread sample is overwritten, e.g. 16-bit samples A,B become
    // A,A,B,B.
    int bytesPerSample = AudioMediaFormatUtility.getBytesPerSample(amf);
    int tailIdx = bb.length-1;
    for (int headIdx = (bb.length / 2) - 1; headIdx >= 0; headIdx -= bytesPerSample) {
      for (int byteIdx = 0; byteIdx < bytesPerSample; byteIdx++) {
        bb[tailIdx--] = bb[headIdx-byteIdx];
      }
      for (int byteIdx = 0; byteIdx < bytesPerSample; byteIdx++) {
        bb[tailIdx--] = bb[headIdx-byteIdx];
      }
    }
    return bb;
  }

  /**
   * @param amf
   * @param bbLeft audio samples for the left channel
   * @param bbRight audio samples for the right channel
   * @return interleaves audio samples from two separate mono buffers
   */
  public static byte[] interleave(AudioMediaFormat amf, byte[] bbLeft, byte[] bbRight) {
    if (bbLeft.length != bbRight.length) {
      throw new IllegalArgumentException("Buffers have different lenght");
    }
    int bytesPerSample = AudioMediaFormatUtility.getBytesPerSample(amf);
    byte[] bb = new byte[bbLeft.length * 2];
    int bbIdx = 0;
    // Each step copies one left sample then one right sample, e.g. L1,L2 and R1,R2 give
    // L1,R1,L2,R2. Lengths are expected to be multiples of bytesPerSample.
    for (int idx = 0; idx < bbLeft.length; idx += bytesPerSample) {
      for (int byteIdx = 0; byteIdx < bytesPerSample; byteIdx++) {
        bb[bbIdx++] = bbLeft[idx+byteIdx];
      }
      for (int byteIdx = 0; byteIdx < bytesPerSample; byteIdx++) {
        bb[bbIdx++] = bbRight[idx+byteIdx];
      }
    }
    return bb;
  }
}
