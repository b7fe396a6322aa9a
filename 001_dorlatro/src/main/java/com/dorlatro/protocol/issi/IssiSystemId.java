/*
 * Holds a 12-bit id from 0 to 0xFFF, rejecting others with IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiSystemId {
	public static final int ID_MASK = 0xfff;
	
	private int id;
	
	public IssiSystemId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x000 and 0xFFF, inclusive");
		}
		this.id = (id & ID_MASK);
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Always three uppercase digits, so 26 gives "01A".
		return String.format("%03X", id);
	}

}
