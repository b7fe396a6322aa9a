package com.dorlatro.protocol.otar.kmm;

/**
 * This class encapsulates an OTAR KMM Key Information Block (KIBlock)
 * 
 */
public class OtarKeyInformationBlock {
  /**
   * Known length of the Key Information Block
   */
  static private final int PACKET_LEN = 5;
  /**
   * Storage location number (SLN)
   */
  private int sln;
  /**
   * Algorithm ID - a value from the {@link OtarAlgorithmId} enum
   */
  private OtarAlgorithmId algId;
  /**
   * Key ID
   */
  private int keyId;

  /**
   * 2-Arg Constructor to create a KIB object from a buffer
   */
  public OtarKeyInformationBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // Check Key Information Block size
    if (rawBytes.length - offset < PACKET_LEN) {
      // Needs 5 bytes from offset: 2 SLN bytes, 1 algorithm byte and 2 key ID bytes. An offset
      // past the end also throws here.
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Information block?");
    }

    int byteIdx = offset;

    // Decode the SLN
    sln = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
    // Here the algorithm ID sits between the SLN and the key ID. In the Key ID and Key Status
    // blocks it comes first.
    byteIdx += 2;

    // Decode algid
    algId = OtarAlgorithmId.valueOf(rawBytes[byteIdx] & 0xFF);
    // The key ID is big-endian, so 0x00 0x0A gives 10.
    byteIdx += 1;

    // Decode the KID
    keyId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
  }

  /**
   * Constructor to create a KIB object
   */
  public OtarKeyInformationBlock() {
    // Defaults are SLN 0, the CLEAR algorithm and key ID 0.
    sln = 0;
    algId = OtarAlgorithmId.CLEAR;
    keyId = 0;
  }

  /**
   * @return Number of bytes required to encode this Key Information Block
   */
  public int size() {
    // Always 5 bytes, whatever the field values.
    int size = PACKET_LEN;
    return size;
  }

  /**
   * Returns a byte array containing the Key Information Block, for sending over
   * the air in an OTAR KMM packet
   * 
   * @return byte array containing the Key Information Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the byte array and create it
    byte[] bb = new byte[size()];
    int byteIdx = 0;

    // Encode the SLN
    bb[byteIdx] = (byte) ((sln >> 8) & 0xFF);
    bb[byteIdx+1] = (byte) (sln & 0xFF);
    // The SLN and the key ID are each sent as their low 16 bits, high byte first, so 0x10001 goes
    // out as 0x00 0x01.
    byteIdx += 2;

    // Encode the algorithm ID
    bb[byteIdx] = (byte) (algId.value() & 0xFF);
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
