/*
 * Holds a 24-bit id from 0 to 0xFFFFFF, rejecting others with IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiUnitId {
	public static final int ID_MASK = 0xffffff;
	
	private int id;
	
	public IssiUnitId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x000000 and 0xFFFFFF, inclusive");
		}
		this.id = (id & ID_MASK);
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Always six uppercase digits, so 4096 gives "001000".
		return String.format("%06X", id);
	}

}
