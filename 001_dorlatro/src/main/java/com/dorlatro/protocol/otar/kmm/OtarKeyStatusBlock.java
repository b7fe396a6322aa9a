package com.dorlatro.protocol.otar.kmm;

/**
 * This class encapsulates an OTAR KMM Key Status Block (KSBlock)
 * 
 */
public class OtarKeyStatusBlock {
  /**
   * Known length of the Key Status Block
   */
  static private final int PACKET_LEN = 4;
  /**
   * Algorithm ID - a value from the {@link OtarAlgorithmId} enum
   */
  private OtarAlgorithmId algId;
  /**
   * Key ID
   */
  private int keyId;
  /**
   * Status ID - a value from the {@link OtarStatusId} enum
   */
  private OtarStatusId status;

  /**
   * 2-Arg Constructor to create a KSB object from a buffer
   */
  public OtarKeyStatusBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // Check Key Status Block size
    if (rawBytes.length - offset < PACKET_LEN) {
      // Needs 4 bytes from offset: algorithm, 2 key ID bytes and status. An offset past the end
      // also throws here.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Status block?");
    }

    int byteIdx = offset;

    // Decode algid
    algId = OtarAlgorithmId.valueOf(rawBytes[byteIdx] & 0xFF);
    // The key ID is big-endian, so 0x01 0x00 gives 256.
    byteIdx += 1;

    // Decode the KID
    keyId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
    byteIdx += 2;

    // Decode status
    status = OtarStatusId.valueOf(rawBytes[byteIdx] & 0xFF);
  }

  /**
   * Constructor to create a KSB object
   */
  public OtarKeyStatusBlock() {
    algId = OtarAlgorithmId.CLEAR;
    keyId = 0;
    // Defaults are the CLEAR algorithm, key ID 0 and UNKNOWN status.
    status = OtarStatusId.UNKNOWN;
  }

  /**
   * @return Number of bytes required to encode this Key Status block
   */
  public int size() {
    // Fixed at 4 bytes, so the encoded length never depends on field values.
    return PACKET_LEN;
  }

  /**
   * Returns a byte array containing the Key Status Block, for sending over the
   * air in an KMM packet
   * 
   * @return byte array containing the Key Status Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the byte array and create it
    byte[] bb = new byte[size()];
    int byteIdx = 0;

    // Encode the algorithm ID
    bb[byteIdx] = (byte) (algId.value() & 0xFF);
    byteIdx += 1;

    // Encode the Key ID
    bb[byteIdx] = (byte) ((keyId >> 8) & 0xFF);
    // Only the low 16 bits of the key ID are sent. The status takes the final byte.
    bb[byteIdx+1] = (byte) (keyId & 0xFF);
    byteIdx += 2;

    // Encode status
    bb[byteIdx] = (byte) (status.value() & 0xFF);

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

  /**
   * @return the status
   */
  public OtarStatusId getStatus() {
    return status;
  }

  /**
   * @param status
   *          the status to set
   */
  public void setStatus(OtarStatusId status) {
    this.status = status;
  }

}
