/*
 * Holds the descriptors of an audio format as public mutable fields, compares them field by field,
 * and turns them into a compact big-endian byte layout and back through DataOutputStream and
 * DataInputStream. toByteArray and fromByteArray must write and read the same fields in the same
 * order, so a change to one needs the matching change to the other.
 */
package com.dorlatro.media;

import com.dorlatro.debug.HexDumpUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A class to represent an Audio MediaFormat
 *
 */
public class AudioMediaFormat {
  /**
   * These defaults describe an unset format; fromByteArray overwrites every field except when it
   * is given null or empty data.
   */
  public AudioCodecType codecType = AudioCodecType.UNKNOWN;
  public float sampleRate = 0.0F;
  public int bitsPerSample = 0;
  public float bitRate = 0.0F;
  public int noOfChannels = 0;
  public float frameRate = 0.0F;
  public int bytesPerFrame = 0;
  public boolean isBigEndian = false;
  public byte[] customProperties = null;
  
  /**
   * @param other
   * @return true if all descriptors of this and the other object are the same, false otherwise
   */
  public boolean isSameAs(AudioMediaFormat other) {
    // Floats are compared by bit pattern, so two NaN values count as equal while 0.0 and -0.0
    // differ; other must not be null.
    if (this.codecType != other.codecType) return false;
    if (Float.floatToIntBits(this.sampleRate) != Float.floatToIntBits(other.sampleRate)) return false;
    if (this.bitsPerSample != other.bitsPerSample) return false;
    if (Float.floatToIntBits(this.bitRate) != Float.floatToIntBits(other.bitRate)) return false;
    if (this.noOfChannels != other.noOfChannels) return false;
    if (Float.floatToIntBits(this.frameRate) != Float.floatToIntBits(other.frameRate)) return false;
    if (this.bytesPerFrame != other.bytesPerFrame) return false;
    if (this.isBigEndian != other.isBigEndian) return false;
    // Arrays.equals treats two null arrays as equal, but a null array and an empty array as
    // different.
    if (Arrays.equals(this.customProperties, other.customProperties) == false) return false;
    return true;
  }
  
  /**
   * @return byte buffer containing a copy of this data
   * @throws IOException
   */
  public byte[] toByteArray() throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    try {
      // Only the low byte of the codec value is written, as one byte; every current code fits
      // below 0x100.
      dos.write(codecType.value() & 0x000000FF);
      dos.writeFloat(sampleRate);
      dos.writeInt(bitsPerSample);
      dos.writeFloat(bitRate);
      dos.writeInt(noOfChannels);
      dos.writeFloat(frameRate);
      dos.writeInt(bytesPerFrame);
      dos.writeBoolean(isBigEndian);
      // The layout ends with a four-byte length and then that many bytes; a null array and an
      // empty array both write length zero, so both read back as null.
      int dataLen = (customProperties == null) ? 0 : customProperties.length;
      dos.writeInt(dataLen);
      if (dataLen > 0) {
        dos.write(customProperties);
      }
    }
    finally {
      try { dos.close(); } catch (IOException e) { /* ignore */ }
    }
    return baos.toByteArray();
  }
  
  /**
   * @param data byte array containing the data to be rendered
   * @throws IOException
   */
  public void fromByteArray(byte[] data) throws IOException {
    if ((data == null) ||
        (data.length <= 0)) {
      return;
    }
    ByteArrayInputStream bais = new ByteArrayInputStream(data);
    DataInputStream dis = new DataInputStream(bais);
    try {
      // An unknown code byte makes valueOf throw IllegalArgumentException rather than IOException,
      // and a truncated buffer ends in EOFException from the readX calls.
      codecType = AudioCodecType.valueOf(dis.read() & 0x000000FF);
      sampleRate = dis.readFloat();
      bitsPerSample = dis.readInt();
      bitRate = dis.readFloat();
      noOfChannels = dis.readInt();
      frameRate = dis.readFloat();
      bytesPerFrame = dis.readInt();
      isBigEndian = dis.readBoolean();
      customProperties = null;
      int dataLen = dis.readInt();
      if (dataLen > 0) {
        this.customProperties = new byte[dataLen];
        if (dataLen > 0) {
          // A single read may return fewer bytes than asked; from a byte array source a shorter
          // count means the data ended early, and this case throws.
          int dataRead = dis.read(customProperties);
          if (dataRead != dataLen) {
            throw new IOException("Expected " + dataLen + " but read " + dataRead + " custom property bytes");
          }
        }
      }
    }
    finally {
      try { dis.close(); } catch (IOException e) { /* ignore */ }
    }
  }
  
  /*
   * Converts the object to string
   */
  @Override
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Audio Media Format {");
    sb.append("codecType = " + codecType);
    sb.append(", sampleRate = " + sampleRate);
    sb.append(", bitsPerSample = " + bitsPerSample);
    sb.append(", bitRate = " + bitRate);
    sb.append(", noOfChannels = " + noOfChannels);
    sb.append(", frameRate = " + frameRate);
    sb.append(", bytesPerFrame = " + bytesPerFrame);
    sb.append(", isBigEndian = " + isBigEndian);
    if (customProperties != null) {
      sb.append(", customProperties [" + customProperties.length + "]:\n" + HexDumpUtility.format(customProperties, 0));
    }
    sb.append("}");
    return sb.toString();
  }
}
