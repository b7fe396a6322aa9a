/*
 * Splits a 56-bit id into a 20-bit WCAN part (bits 36 to 55), a 12-bit system part (bits 24 to 35)
 * and a 24-bit unit part (bits 0 to 23). For example, WCAN 1, system 2 and unit 3 give
 * 0x1002000003, printed as "00001002000003".
 */
package com.dorlatro.protocol.issi;

public class IssiSubscriberUnitId {
	public static final int HEX_DIGITS = 14;
	public static final long ID_MASK = 0xffffffffffffffL;
	public static final long WCAN_ID_MASK = 0xfffff000000000L;
	public static final long SYSTEM_ID_MASK = 0xfff000000L;
	public static final long USER_ID_MASK = 0xffffffL;
	
	private long id;
	
	public IssiSubscriberUnitId(long id) {
		if (id < 0) {
			throw new IllegalArgumentException("Accepting id >= 0");
		}
		// Negative values throw, but positive values wider than 56 bits lose their upper bits
		// silently.
		this.id = (id & ID_MASK);
	}

	public long getId() {
		return id;
	}

	public IssiWcanId getWcanId() {
		int i = (int)((id & WCAN_ID_MASK) >> 36);
		return new IssiWcanId(i);
	}

	public IssiSystemId getSystemId() {
		// The masked value is at most 0xFFF, so the short cast keeps it positive for IssiSystemId.
		short i = ((short)((int)((id & SYSTEM_ID_MASK) >> 24)));
		return new IssiSystemId(i);
	}

	public IssiUnitId getUnitId() {
		int i = (int)(id & USER_ID_MASK);
		return new IssiUnitId(i);
	}

	public String toHexString() {
		return String.format("%014X", id);
	}

}
