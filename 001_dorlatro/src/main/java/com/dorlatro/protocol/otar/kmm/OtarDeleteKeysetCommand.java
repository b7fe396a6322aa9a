package com.dorlatro.protocol.otar.kmm;

/**
 * OtarDeleteKeysetCommand represents the data in an OTAR Delete
 * Key-Set Command KMM.
 */
public class OtarDeleteKeysetCommand {
	
	// smallest possible packet: one Keyset ID:
	private static final int PACKET_LEN = 1 + 1;

	private int[] keysetIds;

	/**
	 * Constructs a new body of an Otar Delete Keyset Command from raw
	 * bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeleteKeysetCommand(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Delete Keyset command?");
		
		int byteIdx = 0;
		int kiCnt = rawBytes[byteIdx] & 0xff;
		++byteIdx;
		
		// The count is checked against the buffer before any ID is read, so a short buffer throws
		// OtarKmmException, e.g. a count of 3 needs 4 bytes.
		if(rawBytes.length < byteIdx + kiCnt)
			throw new OtarKmmException("Not enough bytes in buffer for " + kiCnt + " Keyset IDs");
		
		keysetIds = new int[kiCnt];
		for(int idx = 0; idx < kiCnt; ++idx) {
			// Each Keyset ID is one unsigned byte, 0 to 255.
			keysetIds[idx] = rawBytes[byteIdx] & 0xff;
			++byteIdx;
		}
	}
	
	/**
	 * Constructs a new body of an Otar Delete Keyset Command.
	 */
	public OtarDeleteKeysetCommand() {
		// The default is a single Keyset ID of 0.
		keysetIds = new int[1];
		for(int idx = 0; idx < keysetIds.length; ++idx)
			keysetIds[idx] = 0;
	}
	
	/**
	 * Encodes the message into bytes.
	 * @return encoded message
	 */
	public byte[] asBytes() throws OtarKmmException {
		// The exact size is the count byte plus one byte per ID, e.g. 3 IDs give 2 + 3 - 1 = 4
		// bytes.
		int byteCnt = PACKET_LEN + keysetIds.length - 1;  
		byte[] bytes = new byte[byteCnt];
		
		int byteIdx = 0;
		bytes[byteIdx] = (byte)((keysetIds.length) & 0xff);
		++byteIdx;
		
		for(int idx = 0; idx < keysetIds.length; idx++) {
			// Only the low 8 bits of each ID are kept.
			bytes[byteIdx] = (byte)(keysetIds[idx] & 0xff);
			++byteIdx;
		}
		
		return(bytes);
	}

	/**
	 * @return the Keyset IDs
	 */
	public int[] getKeysetIds() {
		return keysetIds;
	}

	/**
	 * @param keysetIds the Keyset IDs to set
	 */
	public void setKeysetIds(int[] keysetIds) {
		if(keysetIds == null || keysetIds.length < 1)
			throw new IllegalArgumentException("One Keyset ID is mandatory");
		this.keysetIds = keysetIds;
	}
}
