package com.dorlatro.media;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Utility class for calculating audio media format data
 */
public class AudioMediaFormatUtility {

  /**
   * @param amf
   * @return number of bytes per sample - for a mono
   */
  public static int getBytesPerSample(AudioMediaFormat amf) {
    if (amf.bitsPerSample <= 0) {
      return 0;
    }
    else {
      // Rounds up to whole bytes, e.g. 12 bits gives 2 and 24 bits gives 3.
      int bps = amf.bitsPerSample / 8; // 8 is the number of bits per byte
      if ((amf.bitsPerSample % 8) > 0) {
        bps++;
      }
      return bps;
    }
  }
  
  /**
   * @param amf
   * @return returns the duration of a sample in milli seconds
   */
  public static float getSampleDuration(AudioMediaFormat amf) {
    // Rounded to 5 decimals, e.g. 8000 Hz gives 0.125 ms and 44100 Hz gives 0.02268 ms. A zero
    // sample rate throws ArithmeticException.
    BigDecimal sd = BigDecimal.valueOf(1000).divide(BigDecimal.valueOf(amf.sampleRate), 5, RoundingMode.HALF_UP);
    return sd.floatValue();
  }   

  /**
   * @param amf
   * @param byteCnt number of bytes in the audio buffer
   * @return returns the duration of the audio buffer in milli seconds
   */
  public static float getBufferDuration(AudioMediaFormat amf, long byteCnt) {
    int bytesPreSample = getBytesPerSample(amf);
    if (bytesPreSample <= 0) {
      return 0;
    }
    else {
      // Partial samples are dropped, e.g. 3200 bytes of 16-bit stereo at 8000 Hz is 800 samples,
      // or 100 ms.
      long sampleCnt = byteCnt / (bytesPreSample * amf.noOfChannels);
      return sampleCnt * getSampleDuration(amf);
    }
  }

  /**
   * @param amf
   * @return true if this is a framed audio media format
   */
  public static boolean isFramed(AudioMediaFormat amf) {
    return amf.frameRate > 0;
  }

  /**
   * @param amf
   * @return returns the duration of a frame in milli seconds
   */
  public static float getFrameDuration(AudioMediaFormat amf) {
    if (!isFramed(amf)) {
      return 0;
    }
    else {
      BigDecimal fd = BigDecimal.valueOf(1000).divide(BigDecimal.valueOf(amf.frameRate), 5, RoundingMode.HALF_UP);
      return fd.floatValue();
    }
  }

  /**
   * @param amf
   * @return returns the number of samples per frame
   */
  public static int getSamplesPerFrame(AudioMediaFormat amf) {
    if (!isFramed(amf)) {
      return 0;
    }
    else {
      // E.g. 50 frames/s at 8000 Hz gives 20 ms / 0.125 ms = 160 samples, multiplied by the
      // channel count.
      return Math.round(getFrameDuration(amf) / getSampleDuration(amf)) * amf.noOfChannels;
    }
  }

  /**
   * @param amf
   * @return returns the number of samples in the specified duration
   */
  public static float getSamplesInDuration(AudioMediaFormat amf, long ms) {
    return (ms / getSampleDuration(amf)) * amf.noOfChannels;
  }

  /**
   * @param amf
   * @return returns the number of bytes in the specified duration
   */
  public static float getBytesInDuration(AudioMediaFormat amf, long ms) {
    // bitRate is in bits per second, so this yields bytes per ms, e.g. 64000 gives 8 bytes per ms
    // and 160 bytes for 20 ms.
    BigDecimal br = BigDecimal.valueOf(amf.bitRate).divide(BigDecimal.valueOf(8), 5, RoundingMode.HALF_UP);
    BigDecimal bps = br.divide(BigDecimal.valueOf(1000), 5, RoundingMode.HALF_UP);
    return bps.floatValue() * ms;
  }

  /**
   * @param amf
   * @return returns the number of frames in the specified duration
   */
  public static float getFramesInDuration(AudioMediaFormat amf, long ms) {
    if (!isFramed(amf)) {
      return 0;
    }
    else {
      return (ms / getFrameDuration(amf));
    }
  }
}
