/*
 * Maps the numeric status codes 0 to 13, and 255, to named constants and back. valueOf turns a
 * received code into a constant, and value() gives the number to write out.
 */
package com.dorlatro.protocol.otar.kmm;

public enum OtarStatusId {

	CMD_PERFORMED(0),
	CMD_NOT_PERFORMED(1),
	ITEM_DOES_NOT_EXIST(2),
	INVALID_MSG_ID(3),
	INVALID_MAC(4),
	OUT_OF_MEMORY(5),
	COULD_NOT_DECRYPT(6),
	INVALID_MSG_NUMBER(7),
	INVALID_KEY_ID(8),
	INVALID_ALGORITHM_ID(9),
	INVALID_MFID(10),
	MODULE_FAILURE(11),
	MI_ALL_ZEROS(12),
	KEYFAIL(13),
	UNKNOWN(255);
		
	private final int value;
	
	/**
	 * Each known code maps to exactly one constant. Any other number, such as 14 or a negative
	 * value, throws IllegalArgumentException instead of returning null or UNKNOWN.
	 */
	public static OtarStatusId valueOf(int value) {
		OtarStatusId e = null;
		
		if (value == 0) {
			e = CMD_PERFORMED;
		} else if (value == 1) {
			e = CMD_NOT_PERFORMED;
		} else if (value == 2) {
			e = ITEM_DOES_NOT_EXIST;
		} else if (value == 3) {
			e = INVALID_MSG_ID;
		} else if (value == 4) {
			e = INVALID_MAC;
		} else if (value == 5) {
			e = OUT_OF_MEMORY;
		} else if (value == 6) {
			e = COULD_NOT_DECRYPT;
		} else if (value == 7) {
			e = INVALID_MSG_NUMBER;
		} else if (value == 8) {
			e = INVALID_KEY_ID;
		} else if (value == 9) {
			e = INVALID_ALGORITHM_ID;
		} else if (value == 10) {
			e = INVALID_MFID;
		} else if (value == 11) {
			e = MODULE_FAILURE;
		} else if (value == 12) {
			e = MI_ALL_ZEROS;
		} else if (value == 13) {
			e = KEYFAIL;
		} else if (value == 255) {
			// 255 is the only code outside the 0 to 13 run that is accepted.
			e = UNKNOWN;
		} else {
			throw new IllegalArgumentException("Invalid value: " + value);
		}
		
		return e;
	}
	
	OtarStatusId(int value) {
		this.value = value;
	}
	
	public int value() {
		return this.value;
	}
}
