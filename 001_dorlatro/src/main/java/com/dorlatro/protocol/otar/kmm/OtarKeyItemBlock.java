package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This class encapsulates an OTAR KMM Key Item Block (KBlock)
 * 
 */
public class OtarKeyItemBlock {
  /**
   * Known length of fixed fields in the Key Item Block
   */
  static private final int PACKET_LEN = 5;
  /**
   * Known length of fixed fields in the Extended Key Item Block
   */
  static private final int PACKET_LEN_X = 7;

  /**
   * Flag to indicate whether we are dealing with the extended key item format
   */
  private boolean extended;
  /**
   * Algorithm ID - a value from the {@link OtarAlgorithmId} enum
   */
  private OtarAlgorithmId algId;
  /**
   * Key ID
   */
  private int keyId;
  /**
   * Storage location number (SLN)
   */
  private int sln;
  /**
   * Flag to indicate this is a KEK rather than a TEK
   */
  private boolean kek;
  /**
   * Flag to indicate we Add/Update a key rather than deleting it
   */
  private boolean rekey;
  /**
   * Array of bytes that contain the key
   */
  private byte[] key;
  /**
   * Array of bytes that contain the key name. Maximum length is 31 bytes.
   */
  private byte[] keyName;

  /**
   * Explicitly sets the format of the key item block
   * 
   * @param extended
   */
  protected void setExtended(boolean extended) {
    // This changes only the encoding. size() and asBytes() both read the flag, so they stay in
    // step.
    this.extended = extended;
  }

  /**
   * 2-Arg Constructor to create a Key Item Block object from a buffer
   */
  public OtarKeyItemBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // The buffer form carries its own key length and algorithm, so it is always the extended
    // layout.
    extended = true;

    // Check Key Item Block size
    if (rawBytes.length - offset < PACKET_LEN_X) {
      // The extended fixed part is 7 bytes: key length, algorithm, flags, 2 SLN bytes and 2 key ID
      // bytes. The key and the name are checked separately below.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Item block?");
    }

    ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
    byteStream.reset();
    byteStream.skip(offset);

    // Decode the key length
    int keyLen = byteStream.read() & 0xFF;

    // Decode algid
    algId = OtarAlgorithmId.valueOf(byteStream.read() & 0xFF);

    // Decode the KEK flag
    int payloadByte = byteStream.read() & 0xFF;
    // In the flag byte, bit 7 set means KEK, bit 5 set means delete (rekey false), and bits 0 to 4
    // give the name length. Example: 0xA5 is a KEK, a delete and a 5-byte name.
    kek = ((payloadByte & 0x80) == 0x80);
    // Decode the Rekey flag
    rekey = ((payloadByte & 0x20) == 0);

    // Work out the key name length
    int nameLen = (payloadByte & 0x1F);

    // Decode the SLN
    sln = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);

    // Decode the KID
    keyId = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);

    // The key and the name must both fit in what remains after the fixed part. Otherwise nothing
    // past the fixed fields is read.
    if (byteStream.available() < keyLen + nameLen) {
      throw new OtarKmmException("Not enough bytes in buffer for key and key name");
    }

    // Decode the key
    key = new byte[keyLen];
    try {
      byteStream.read(key);
    } catch (IOException e) {
      // Do nothing - unreachable code
    }

    // Decode the key name
    keyName = new byte[nameLen];
    // A name length of zero leaves an empty array, not null.
    if( keyName.length > 0 ) {
      try {
        byteStream.read(keyName);
      } catch (IOException e) {
        // Do nothing - unreachable code
      }
    }
  }

  /**
   * 4-Arg Constructor to create a Key Item Block object from a buffer
   * 
   * @param rawBytes
   *          Buffer containing raw byte array data
   * @param offset
   *          Offset from beginning of buffer
   * @param algId
   *          Explicitly sets the Algorithm ID, as it is not specified in the
   *          key item block
   * @param keyLen
   *          Length of the key in bytes
   * @throws OtarKmmException
   */
  public OtarKeyItemBlock(byte[] rawBytes, int offset, OtarAlgorithmId algId, int keyLen) throws OtarKmmException {
    // The short layout has no key length or algorithm bytes, so the caller supplies both.
    extended = false;
    this.algId = algId;

    // Check Key Item Block size
    if (rawBytes.length - offset < PACKET_LEN) {
      // The short fixed part is 5 bytes: flags, 2 SLN bytes and 2 key ID bytes.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Item block?");
    }

    ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
    byteStream.reset();
    byteStream.skip(offset);

    // Decode the KEK flag
    int payloadByte = byteStream.read() & 0xFF;
    kek = ((payloadByte & 0x80) == 0x80);
    // Decode the Rekey flag
    rekey = ((payloadByte & 0x20) == 0);

    // Work out the key name length
    int nameLen = (payloadByte & 0x1F);

    // Decode the SLN
    sln = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);

    // Decode the KID
    keyId = ((byteStream.read() & 0xFF) << 8) + (byteStream.read() & 0xFF);

    // This is the same remaining-length check as the extended form, using the key length the
    // caller gave.
    if (byteStream.available() < keyLen + nameLen) {
      throw new OtarKmmException("Not enough bytes in buffer for key and key name");
    }

    // Decode the key
    key = new byte[keyLen];
    try {
      byteStream.read(key);
    } catch (IOException e) {
      // Do nothing - unreachable code
    }

    // Decode the key name
    keyName = new byte[nameLen];
    if( keyName.length > 0 ) {
      try {
        byteStream.read(keyName);
      } catch (IOException e) {
        // Do nothing - unreachable code
      }
    }
  }

  /**
   * Constructor to create a Key Item Block object
   */
  public OtarKeyItemBlock() {
    this(false);
  }

  /**
   * 1-Arg Constructor to create a Key Item Block object
   * 
   * @param extended
   *          Whether the object should be encoded in 'extended' format
   */
  public OtarKeyItemBlock(boolean extended) {
    // Defaults to a CLEAR TEK entry with an empty key and name. Since rekey is false, the entry
    // also reads as a delete.
    this.extended = extended;

    algId = OtarAlgorithmId.CLEAR;
    keyId = 0;
    sln = 0;
    kek = false;
    rekey = false;
    key = new byte[0];
    keyName = new byte[0];
  }

  /**
   * @return Number of bytes required to encode this Key Item Block
   */
  public int size() {
    int packetLen = extended ? PACKET_LEN_X : PACKET_LEN;
    // Example: an extended block with a 16-byte key and a 4-byte name is 7 + 16 + 4 = 27 bytes.
    return ((int) packetLen + key.length + keyName.length);
  }

  /**
   * Returns a byte array containing the Key Item Block, for sending over the
   * air in an OTAR KMM packet
   * 
   * @return byte array containing the Key Item Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the output stream an create it
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());

    // Set the byte array and index
    if (extended) {
      // Encode the key length
      byteStream.write(key.length & 0xFF);

      // Encode the algorithm ID
      byteStream.write(algId.value() & 0xFF);
    }

    // Encode the KEK flag
    int payloadByte = (kek ? 0x80 : 0);
    // Encode the Rekey flag
    payloadByte += (rekey ? 0 : 0x20);
    // Encode the key name length
    payloadByte += (keyName.length & 0x1F);
    // A delete sets bit 5 (0x20). The name must be 31 bytes or fewer, because the field keeps only
    // five bits while every name byte is written. In the extended form only the low 8 bits of the
    // key length are written.
    byteStream.write(payloadByte);

    // Encode the SLN
    byteStream.write((sln >> 8) & 0xFF);
    byteStream.write(sln & 0xFF);

    // Encode the Key ID
    byteStream.write((keyId >> 8) & 0xFF);
    byteStream.write(keyId & 0xFF);

    // Encode the key
    try {
      // The key comes before the name, matching the decode order.
      byteStream.write(key);
    } catch (IOException e) {
      // Do nothing - unreachable code
    }

    // Encode the key name
    if (keyName.length > 0) {
      try {
        byteStream.write(keyName);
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
   * @return the algId
   */
  public OtarAlgorithmId getAlgId() {
    return algId;
  }

  /**
   * @param algId
   *          the algId to set
   */
  public void setAlgId(OtarAlgorithmId algId) {
    this.algId = algId;
  }

  /**
   * @return the keyId
   */
  public int getKeyId() {
    return keyId;
  }

  /**
   * @param keyId
   *          the keyId to set
   */
  public void setKeyId(int keyId) {
    this.keyId = keyId;
  }

  /**
   * @return the sln
   */
  public int getSln() {
    return sln;
  }

  /**
   * @param sln
   *          the sln to set
   */
  public void setSln(int sln) {
    this.sln = sln;
  }

  /**
   * @return the kek
   */
  public boolean isKek() {
    return kek;
  }

  /**
   * @param kek
   *          the kek to set
   */
  public void setKek(boolean kek) {
    this.kek = kek;
  }

  /**
   * @return the tek
   */
  public boolean isTek() {
    // TEK is the inverse of the KEK flag, not a separate field.
    return (!kek);
  }

  /**
   * @param tek
   *          the tek to set
   */
  public void setTek(boolean tek) {
    this.kek = (!tek);
  }

  /**
   * @return the rekey
   */
  public boolean isRekey() {
    return rekey;
  }

  /**
   * @param rekey
   *          the rekey to set
   */
  public void setRekey(boolean rekey) {
    this.rekey = rekey;
  }

  /**
   * @return the delete flag
   */
  public boolean isDelete() {
    // Delete is the inverse of rekey and travels as bit 5 of the flag byte.
    return (!rekey);
  }

  /**
   * @param delete
   *          the delete flag to set
   */
  public void setDelete(boolean delete) {
    this.rekey = (!delete);
  }

  /**
   * @return the key
   */
  public byte[] getKey() {
    // Returns the held array itself.
    return key;
  }

  /**
   * @param key
   *          the key to set
   */
  public void setKey(byte[] key) {
    // Null and empty keys are rejected here. A default or decoded block can still hold a
    // zero-length key.
    if( (key == null) || (key.length <= 0) ) {
      throw new IllegalArgumentException("Unspecified key");
    }
    this.key = key;
  }

  /**
   * @return the keyName
   */
  public byte[] getKeyName() {
    return keyName;
  }

  /**
   * @param keyName
   *          the keyName to set
   */
  public void setKeyName(byte[] keyName) {
    // Null or empty becomes an empty array, so keyName is never null after this call.
    this.keyName = ((keyName == null) || (keyName.length <= 0)) ? new byte[0] : keyName;
  }

}
