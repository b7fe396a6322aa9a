/*
 * Splits a 48-bit id into a 20-bit WCAN part (bits 28 to 47), a 12-bit system part (bits 16 to 27)
 * and a 16-bit group part (bits 0 to 15). For example, WCAN 1, system 1 and group 5 give
 * 0x10010005, printed as "000010010005".
 */
package com.dorlatro.protocol.issi;

public class IssiSubscriberGroupId {
	public static final int HEX_DIGITS = 12;
	public static final long ID_MASK = 0xffffffffffffL;
	public static final long WCAN_ID_MASK = 0xfffff0000000L;
	public static final long SYSTEM_ID_MASK = 0xfff0000L;
	public static final long GROUP_ID_MASK = 0xffffL;
	
	private long id;
	
	public IssiSubscriberGroupId(long id) {
		if (id < 0) {
			throw new IllegalArgumentException("Accepting id >= 0");
		}
		// Negative values throw, but positive values wider than 48 bits lose their upper bits
		// silently.
		this.id = (id & ID_MASK);
	}

	public long getId() {
		return id;
	}

	public IssiWcanId getWcanId() {
		int i = (int)((id & WCAN_ID_MASK) >> 28);
		return new IssiWcanId(i);
	}

	public IssiSystemId getSystemId() {
		// The masked value is at most 0xFFF, so the short cast stays positive and within
		// IssiSystemId's range.
		short i = ((short)((int)((id & SYSTEM_ID_MASK) >> 16)));
		return new IssiSystemId(i);
	}

	public IssiGroupId getGroupId() {
		int i = (int)(id & GROUP_ID_MASK);
		return new IssiGroupId(i);
	}

	public String toHexString() {
		return String.format("%012X", id);
	}

}
