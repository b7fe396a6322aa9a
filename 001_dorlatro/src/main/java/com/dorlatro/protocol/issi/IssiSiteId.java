/*
 * Holds an 8-bit id from 0 to 0xFF, rejecting others with IllegalArgumentException.
 */
package com.dorlatro.protocol.issi;

public class IssiSiteId {
	public static final int ID_MASK = 0xff;
	
	private int id;
	
	public IssiSiteId(int id) {
		if ((id < 0) || (id > ID_MASK)) {
			throw new IllegalArgumentException("Accepting id between 0x00 and 0xFF, inclusive");
		}
		this.id = (id & ID_MASK);
	}

	public int getId() {
		return id;
	}

	public String toHexString() {
		// Always two uppercase digits, so 7 gives "07".
		return String.format("%02X", id);
	}

}
