/*
 * Holds a 20-bit id from 0 to 0xFFFFF, rejecting others with IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiWcanId {
	public static final int ID_MASK = 0xfffff;
	
	private int id;
	
	public IssiWcanId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x00000 and 0xFFFFF, inclusive");
		}
		this.id = (id & ID_MASK);
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Always five uppercase digits, so 255 gives "000FF".
		return String.format("%05X", id);
	}

}
