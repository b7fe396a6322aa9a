/*
 * Wraps one date/time block as a command: parsing checks that at least five bytes remain after the
 * offset and hands them to the block, and serialising returns the block's bytes unchanged.
 */
package com.dorlatro.protocol.otar.kmm;

public class OtarSetDateTimeCommand {
	
	private static final int PACKET_LEN = 5;
	
	private OtarDateTimeBlock dateTimeBlock;
	
	public OtarSetDateTimeCommand(byte[] rawBytes, int offset) throws OtarKmmException {
		
		// The length check is made against the offset, not the start of the array.
		if (rawBytes.length - offset < PACKET_LEN) {
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Set Date/Time command?");
		}
		dateTimeBlock = new OtarDateTimeBlock(rawBytes, offset);
	}
	
	public OtarSetDateTimeCommand() {
		dateTimeBlock = new OtarDateTimeBlock();
	}
	
	public byte[] asBytes() throws OtarKmmException {
		return dateTimeBlock.asBytes();
	}

	/**
	 * @return the dateTimeBlock
	 */
	public OtarDateTimeBlock getDateTimeBlock() {
		return dateTimeBlock;
	}
}
