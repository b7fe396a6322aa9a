/*
 * Holds a 16-bit id from 0x0001 to 0xFFFF, excluding 0x00FF. Any other value throws
 * IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiRfssId {
	public static final int ID_MASK = 0xffff;
	
	private int id;
	
	public IssiRfssId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x0000 and 0xFFFF, inclusive");
		}
		// 0x0000 and 0x00ff reserved values
		if ((id == 0x0000) || (id == 0x00ff)) {
			throw new IllegalArgumentException("RFSS IDs 0x0000 and 0x00ff are reserved");
		}
		
		this.id = id & ID_MASK;
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Ids up to 0xFF print as two digits and larger ones as four, so 0x12 gives "12" but 0x123
		// gives "0123".
		if (id > 0x00ff) {
			return String.format("%04X", id);
		} else {
			return String.format("%02X", id);
		}
	}

}
