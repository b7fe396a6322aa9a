package com.dorlatro.protocol.otar.kmm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/*******************************************************************************
 * This class encapsulates an Over The Air Rekeying (OTAR) Key Assignment
 * Response KMM.
 * 
 ******************************************************************************/
public class OtarKeyAssignmentResponse {
  /**
   * Known length of mandatory fields in the response
   */
  static private final int PACKET_LEN = 3;

  /**
   * Flag to indicate length of the Logical Link ID in a Key Assignment Status
   * Block
   * 
   * @return True if the Logical Link ID is 24 bits, false if it is 16 bits
   */
  private boolean isLongId() {
    // Only SLN_TO_LLID uses 3-byte IDs in each status block; every other type, NULL included, uses
    // 2-byte IDs.
    return (keyAssignmentType == OtarKeyAssignmentType.SLN_TO_LLID);
  }

  /**
   * The requested service
   */
  private OtarKeyAssignmentType keyAssignmentType;
  /**
   * Array of Key Assignment Status Blocks
   */
  private OtarKeyAssignmentStatusBlock[] keyAssignmentStatusBlocks;

  /**
   * Constructor to create an Key Assignment Response object from a buffer
   * 
   * @throws OtarKmmException
   */
  public OtarKeyAssignmentResponse(byte[] rawBytes) throws OtarKmmException {
    // This covers only the 3-byte header. Each status block checks its own bytes and throws if the
    // count runs past the buffer.
    if (rawBytes.length < PACKET_LEN) {
      throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Key Assignment "
          + "Response?");
    }

    // The type must be decoded before the blocks, because isLongId() reads it. An unknown type
    // byte throws IllegalArgumentException from valueOf, not OtarKmmException.
    int byteIdx = 0;

    // Decode the Key Assignment Type and number of blocks
    keyAssignmentType = OtarKeyAssignmentType.valueOf(rawBytes[byteIdx] & 0xFF);
    byteIdx += 1;
    // The block count is big-endian, so 0x01 0x02 gives 258. A count of zero leaves an empty
    // array.
    int kabCnt = ((rawBytes[byteIdx] & 0xFF) << 8) + (rawBytes[byteIdx+1] & 0xFF);
    byteIdx += 2;

    // Decode the Key Assignment Status Blocks
    keyAssignmentStatusBlocks = new OtarKeyAssignmentStatusBlock[kabCnt]; 
    for (int idx = 0; idx < kabCnt; ++idx) {
      // Blocks sit back to back, so the offset advances by the size of the block just read: 5
      // bytes, or 6 for long IDs.
      keyAssignmentStatusBlocks[idx] = new OtarKeyAssignmentStatusBlock(rawBytes, byteIdx, isLongId());
      byteIdx += keyAssignmentStatusBlocks[idx].size();
    }
  }

  /**
   * Constructor to create an Key Assignment Response object
   * 
   * @param keyAssignmentType
   *          Requested key assignment type
   */
  public OtarKeyAssignmentResponse(OtarKeyAssignmentType keyAssignmentType) {
    this.keyAssignmentType = keyAssignmentType;
    // Starts with one default block, since at least one is required. The type is assigned first so
    // the block gets the matching ID width.
    keyAssignmentStatusBlocks = new OtarKeyAssignmentStatusBlock[1];
    for (int idx = 0; idx < keyAssignmentStatusBlocks.length; ++idx) {
      keyAssignmentStatusBlocks[idx] = new OtarKeyAssignmentStatusBlock(isLongId());
    }
  }

  /**
   * Returns a byte array containing the Key Assignment Response, for sending
   * over the air in an OTAR KMM packet
   * 
   * @return byte array containing the Key Assignment Response
   * @throws OtarKmmException
   */
  public byte[] asBytes() throws OtarKmmException {
    // Size the output stream an create it
    int byteCnt = PACKET_LEN;
    // Needs at least one block and takes every block's size from the first. Example: two long
    // blocks give 3 + 2 * 6 = 15 bytes.
    byteCnt += keyAssignmentStatusBlocks.length * keyAssignmentStatusBlocks[0].size();
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(byteCnt);

    // Encode the Key Assignment Type and num blocks
    byteStream.write((int) keyAssignmentType.value() & 0xFF);
    // The count goes out big-endian in two bytes, so only counts up to 65535 survive.
    byteStream.write(((int) keyAssignmentStatusBlocks.length >> 8) & 0xFF);
    byteStream.write((int) keyAssignmentStatusBlocks.length & 0xFF);

    // Encode Key Assignment Status Blocks
    for (int idx = 0; idx < keyAssignmentStatusBlocks.length; ++idx) {
      try {
        byteStream.write(keyAssignmentStatusBlocks[idx].asBytes());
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
   * @return the keyAssignmentType
   */
  public OtarKeyAssignmentType getKeyAssignmentType() {
    return keyAssignmentType;
  }

  /**
   * @param keyAssignmentType
   *          the keyAssignmentType to set
   */
  public void setKeyAssignmentType(OtarKeyAssignmentType keyAssignmentType) {
    // Blocks already held keep the ID width they were built with. Changing to or from SLN_TO_LLID
    // does not resize them.
    this.keyAssignmentType = keyAssignmentType;
  }

  /**
   * @return the keyAssignmentStatusBlocks
   */
  public OtarKeyAssignmentStatusBlock[] getKeyAssignmentStatusBlocks() {
    // Returns the held array itself, so changes to its elements change this response.
    return keyAssignmentStatusBlocks;
  }

  /**
   * @param keyAssignmentStatusBlocks
   *          the keyAssignmentStatusBlocks to set
   */
  public void setKeyAssignmentStatusBlocks(OtarKeyAssignmentStatusBlock[] keyAssignmentStatusBlocks) {
    if ((keyAssignmentStatusBlocks == null) || (keyAssignmentStatusBlocks.length < 1)) {
      throw new IllegalArgumentException("One Key Assignment Status Block is mandatory");
    }
    this.keyAssignmentStatusBlocks = keyAssignmentStatusBlocks;
  }

}
