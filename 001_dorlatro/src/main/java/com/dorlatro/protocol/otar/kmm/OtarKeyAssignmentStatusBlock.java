package com.dorlatro.protocol.otar.kmm;

/**
 * This class encapsulates an OTAR KMM Key Assignment Status Block (KABlock)
 * 
 */
public class OtarKeyAssignmentStatusBlock {
  /**
   * Known length of the Key Assignment Status Block
   */
  static private final int PACKET_LEN = 5;
  /**
   * Known length of the Extended Key Assignment Status Block
   */
  static private final int PACKET_LEN_X = 6;
  /**
   * Flag that indicates this is a long address block
   */
  private boolean longId;
  /**
   * Source Logical Link ID or Talk Group Identifier
   */
  private int keyAssignmentId;
  /**
   * Storage location number (SLN)
   */
  private int sln;
  /**
   * Status ID - a value from the {@link OtarStatusId} enum
   */
  private OtarStatusId status;

  /**
   * 2-Arg Constructor to create a KAB object from a buffer, using the short ID
   * format.
   */
  public OtarKeyAssignmentStatusBlock(byte[] rawBytes, int offset) throws OtarKmmException {
    // Short-ID form, as used for every assignment type except SLN_TO_LLID.
    this(rawBytes, offset, false);
  }

  /**
   * 3-Arg Constructor to create a KAB object from a buffer
   */
  public OtarKeyAssignmentStatusBlock(byte[] rawBytes, int offset, boolean longId) throws OtarKmmException {
    // The caller picks the ID width, because the bytes themselves do not say which form they hold.
    this.longId = longId;

    // Check Logical Link Status Data size
    if (!longId) {
      // A short block is 2 ID bytes, 2 SLN bytes and 1 status byte. The long form adds a third ID
      // byte. An offset past the end also throws here.
      if (rawBytes.length - offset < PACKET_LEN) {
        throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Assignemnt Status block?");
      }
    } else {
      if (rawBytes.length - offset < PACKET_LEN_X) {
        throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Long Key Assignemnt Status block?");
      }
    }

    int byteIdx = offset;

    // Decode the KAID
    if (!longId) {
      keyAssignmentId = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
      byteIdx += 2;
    } else {
      // Long IDs are 24-bit big-endian, so 0x01 0x02 0x03 gives 66051.
      keyAssignmentId = ((rawBytes[byteIdx] & 0xFF) << 16) + ((rawBytes[byteIdx+1] & 0xFF) << 8)
          + (rawBytes[byteIdx+2] & 0xFF);
      byteIdx += 3;
    }

    // Decode the SLN
    sln = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
    byteIdx += 2;

    // Decode status
    status = OtarStatusId.valueOf(rawBytes[byteIdx] & 0xFF);
  }

  /**
   * Constructor to create a KAB object
   */
  public OtarKeyAssignmentStatusBlock() {
    this(false);
  }

  /**
   * 1-Arg Constructor to create a KAB object
   */
  public OtarKeyAssignmentStatusBlock(boolean longId) {
    this.longId = longId;

    keyAssignmentId = 0;
    sln = 0;
    status = OtarStatusId.UNKNOWN;
  }

  /**
   * @return Number of bytes required to encode this Key Assignment Status Block
   */
  public int size() {
    // The size follows the width fixed at construction, and no setter changes it.
    return (longId ? PACKET_LEN_X : PACKET_LEN);
  }

  /**
   * Returns a byte array containing the Key Assignment Status Block, for
   * sending over the air in an OTAR KMM packet
   * 
   * @return byte array containing the Key Assignment Status Block
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the byte array and create it
    byte[] bb = new byte[size()];
    int byteIdx = 0;

    // Encode the Key Assignment ID
    if (!longId) {
      // The short form sends only the low 16 bits of the ID, so 0x12345 goes out as 0x23 0x45.
      bb[byteIdx] = (byte) ((keyAssignmentId >> 8) & 0xFF);
      bb[byteIdx+1] = (byte) (keyAssignmentId & 0xFF);
      byteIdx += 2;
    } else {
      // The long form sends only the low 24 bits of the ID.
      bb[byteIdx] = (byte) ((keyAssignmentId >> 16) & 0xFF);
      bb[byteIdx+1] = (byte) ((keyAssignmentId >> 8) & 0xFF);
      bb[byteIdx+2] = (byte) (keyAssignmentId & 0xFF);
      byteIdx += 3;
    }

    // Encode the SLN
    bb[byteIdx] = (byte) ((sln >> 8) & 0xFF);
    bb[byteIdx+1] = (byte) (sln & 0xFF);
    byteIdx += 2;

    // Encode status
    bb[byteIdx] = (byte) (status.value() & 0xFF);

    return bb;
  }

  // =============================================================================================
  // Getters and Setters
  // =============================================================================================

  /**
   * @return the keyAssignmentId
   */
  public int getKeyAssignmentId() {
    return keyAssignmentId;
  }

  /**
   * @param keyAssignmentId
   *          the keyAssignmentId to set
   */
  public void setKeyAssignmentId(int keyAssignmentId) {
    this.keyAssignmentId = keyAssignmentId;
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
