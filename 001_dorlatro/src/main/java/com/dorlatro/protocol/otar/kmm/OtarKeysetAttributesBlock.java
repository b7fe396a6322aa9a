package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class encapsulates an OTAR KMM Keyset Attributes block
 * 
 */
public class OtarKeysetAttributesBlock {
  /**
   * Known length of the Keyset Attributes Block
   */
  static private final int PACKET_LEN = 6;
  /**
   * Keyset Identifier
   */
  private int keysetId;
  /**
   * Flag to indicate this is a KEK Keyset rather than a TEK Keyset
   */
  private boolean kek;
  /**
   * Date Time Block
   */
  private OtarDateTimeBlock dateTimeBlock;
  /**
   * Array of bytes that contain the name. Maximum length is 31 bytes.
   */
  private byte[] keysetName;

  /**
   * 2-Arg Constructor to create a Keyset Attributes block object from a buffer
   */
  public OtarKeysetAttributesBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // Check Keyset Attributes Block size
    if (rawBytes.length - offset < PACKET_LEN) {
      // Needs 6 bytes from offset: flags, keyset ID and 4 reserved bytes. The optional date/time
      // block and the name are not covered by this check.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Keyset Attributes block?");
    }

    ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
    byteStream.reset();
    byteStream.skip(offset);

    // Decode the KEK MSB
    int payloadByte = byteStream.read() & 0xFF;
    // In the flag byte, bit 7 set means KEK, bit 5 set means a date/time block follows, and bits 0
    // to 4 give the name length. Example: 0xA3 is a KEK keyset with date/time and a 3-byte name.
    kek = ((payloadByte & 0x80) == 0x80);
    // Decode the Date/Time flag
    boolean dateTimePresent = ((payloadByte & 0x20) == 0x20);
    // Decode the name length
    int nameLen = (payloadByte & 0x1F);

    // Decode the Keyset ID
    keysetId = byteStream.read() & 0xFF;

    // Skip reserved
    byteStream.skip(4);

    // Decode the Date/Time
    dateTimeBlock = null;
    // This is the absolute index of the next unread byte, since available() counts to the end of
    // the whole buffer. Example: offset 10 gives 16 here.
    int dateTimeBlockOffset = rawBytes.length - byteStream.available();
    if (dateTimePresent) {
      dateTimeBlock = new OtarDateTimeBlock(rawBytes, dateTimeBlockOffset);
      // The date/time block decodes straight from the array and does not move the stream. So the
      // stream is skipped by that block's size before the name is read.
      byteStream.skip(dateTimeBlock.size());
    }

    // Decode the keyset name
    keysetName = new byte[nameLen];
    if (keysetName.length > 0) {
      try {
        byteStream.read(keysetName);
      } catch (IOException e) {
        // Do nothing - unreachable code
      }
    }
  }

  /**
   * Constructor to create a Keyset Attributes block object
   */
  public OtarKeysetAttributesBlock() {
    // Defaults to TEK keyset 0 with no date/time block and an empty name.
    keysetId = 0;
    kek = false;
    dateTimeBlock = null;
    keysetName = new byte[0];
  }

  /**
   * @return Number of bytes required to encode this Keyset Attributes Block
   */
  public int size() {
    int size = PACKET_LEN;
    size += (dateTimeBlock != null) ? dateTimeBlock.size() : 0;
    // Example: a date/time block plus a 4-byte name gives 6 + its size + 4.
    size += (keysetName.length > 0) ? keysetName.length : 0;

    return size;
  }

  /**
   * Returns a byte array containing the Keyset Attributes Block, for sending
   * over the air in an OTAR KMM packet
   * 
   * @return byte array containing the Keyset Attributes Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the output stream an create it
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());

    // Encode the KEK MSB
    int payloadByte = (kek ? 0x80 : 0);
    // Encode the Date/Time flag
    payloadByte += (dateTimeBlock != null) ? 0x20 : 0;
    // Encode the keyset name length
    payloadByte += (keysetName.length & 0x1F);
    // The name must be 31 bytes or fewer, because the field keeps only five bits while every name
    // byte is written.
    byteStream.write(payloadByte);

    // Encode the Keyset ID
    byteStream.write(keysetId & 0xFF);

    // Reserved 4 bytes
    byteStream.write(0);
    byteStream.write(0);
    byteStream.write(0);
    byteStream.write(0);

    // Encode Date/Time
    if (dateTimeBlock != null) {
      try {
        byteStream.write(dateTimeBlock.asBytes());
      } catch (IOException e) {
        // Do nothing - unreachable code
      }
    }

    // Encode the keyset name
    if (keysetName.length > 0) {
      try {
        byteStream.write(keysetName);
      } catch (IOException e) {
        // Do nothing - unreachable code
      }
    }

    return byteStream.toByteArray();
  }

  // =============================================================================================
  // Getters and Setters
  // =============================================================================================

  /**
   * @return the keysetId
   */
  public int getKeysetId() {
    return keysetId;
  }

  /**
   * Only the low 8 bits are sent, so IDs above 255 wrap.
   */
  public void setKeysetId(int keysetId) {
    this.keysetId = keysetId;
  }

  public boolean isKek() {
    return kek;
  }

  public void setKek(boolean kek) {
    this.kek = kek;
  }

  public boolean isTek() {
    return (!kek);
  }

  /**
   * TEK is the inverse of the KEK flag, not a separate field.
   */
  public void setTek(boolean tek) {
    this.kek = !tek;
  }

  /**
   * @return the dateTimeBlock
   */
  public OtarDateTimeBlock getDateTimeBlock() {
    return dateTimeBlock;
  }

  /**
   * @param dateTimeBlock
   *          the dateTimeBlock to set
   */
  public void setDateTimeBlock(OtarDateTimeBlock dateTimeBlock) {
    // Null means no date/time block: bit 5 is cleared and nothing is written for it.
    this.dateTimeBlock = dateTimeBlock;
  }

  /**
   * @return the keysetName
   */
  public byte[] getKeysetName() {
    return keysetName;
  }

  /**
   * @param keysetName
   *          the keysetName to set
   */
  public void setKeysetName(byte[] keysetName) {
    this.keysetName = keysetName;
  }

}
