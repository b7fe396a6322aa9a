/*
 * Holds a 16-bit id from 0 to 0xFFFF, rejecting others with IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiGroupId {
	public static final int ID_MASK = 0xffff;
	
	private int id;
	
	public IssiGroupId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x0000 and 0xFFFF, inclusive");
		}
		this.id = (id & ID_MASK);
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Always four uppercase digits, so 10 gives "000A".
		return String.format("%04X", id);
	}

}
