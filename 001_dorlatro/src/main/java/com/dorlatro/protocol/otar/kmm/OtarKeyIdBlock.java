package com.dorlatro.protocol.otar.kmm;

/**
 * This class encapsulates an OTAR KMM Key Identifier (Key ID)
 * 
 */
public class OtarKeyIdBlock {
  /**
   * Known length of the Key ID
   */
  static private final int PACKET_LEN = 3;
  /**
   * Algorithm ID - a value from the {@link OtarAlgorithmId} enum
   */
  private OtarAlgorithmId algId;
  /**
   * Key ID
   */
  private int keyId;

  /**
   * 2-Arg Constructor to create a Key ID object from a buffer
   */
  public OtarKeyIdBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // Check Key ID block size
    if (rawBytes.length - offset < PACKET_LEN) {
      // Needs 3 bytes from offset: 1 algorithm byte and a 2-byte key ID. An offset past the end
      // gives a negative remainder and also throws here.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key ID block?");
    }

    int byteIdx = offset;

    // Decode algid
    algId = OtarAlgorithmId.valueOf(rawBytes[byteIdx] & 0xFF);
    // The key ID follows big-endian, so 0x12 0x34 gives 4660.
    byteIdx += 1;

    // Decode the KID
    keyId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
  }

  /**
   * Constructor to create a Key ID object
   */
  public OtarKeyIdBlock() {
    // Defaults are the CLEAR algorithm and key ID 0.
    algId = OtarAlgorithmId.CLEAR;
    keyId = 0;
  }

  /**
   * @return Number of bytes required to encode this Key ID block
   */
  public int size() {
    // The size is fixed, and no field changes the encoded length.
    return PACKET_LEN;
  }

  /**
   * Returns a byte array containing the Key ID Block, for sending over the air
   * in an KMM packet
   * 
   * @return byte array containing the Key ID Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the byte array and create it
    byte[] bb = new byte[size()];
    int byteIdx = 0;

    // Encode the algorithm ID
    bb[byteIdx] = (byte) (algId.value() & 0xFF);
    // Only the low 16 bits of the key ID are sent.
    byteIdx += 1;

    // Encode the Key ID
    bb[byteIdx] = (byte) ((keyId >> 8) & 0xFF);
    bb[byteIdx+1] = (byte) (keyId & 0xFF);

    return bb;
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

}
