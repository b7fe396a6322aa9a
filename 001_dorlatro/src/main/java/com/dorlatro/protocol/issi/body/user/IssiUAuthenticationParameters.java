/*
 * Holds three authentication byte arrays, RS of 10 bytes and KS and KS prime of 16 each, and
 * converts them to and from one text value of three comma-separated groups of space-separated
 * two-digit hex bytes. The byte constructor formats first and checks lengths after; the text
 * constructor reverses the format, checking the group count, each group's byte count and every
 * byte.
 */
package com.dorlatro.protocol.issi.body.user;

import com.dorlatro.protocol.issi.body.IssiBodyAttribute;

public class IssiUAuthenticationParameters extends IssiBodyAttribute {
	public static final String FIELD = "u-authparm";
	public static final String COMPACT_FIELD = "u-apa";
	
	/**
	 * These are compared with array lengths and token counts, so each counts bytes, not hex
	 * characters.
	 */
	public static final int RS_HEX_DIGITS = 10;
	public static final int KS_HEX_DIGITS = 16;
	public static final int KSPRIME_HEX_DIGITS = 16;

	private byte[] rs;
	private byte[] ks;
	private byte[] ksprime;

	/**
	 * Writes each byte as two uppercase hex digits with single spaces between, so {0x0A, (byte)
	 * 0xFF} becomes "0A FF"; null or empty input throws.
	 */
	public static String toHexString(byte[] ba) {
		if (ba != null && ba.length > 0) {
			StringBuffer sb = new StringBuffer();
			for (int idx = 0; idx < ba.length; idx++) {
				sb.append(String.format("%02X", ba[idx]));
				if (idx < ba.length - 1) sb.append(" ");
			}
			return sb.toString();
		}
		throw new IllegalArgumentException("Byte array not specified");
	}

	/*
	 * Parses one hex byte; accepts unsigned values up to FF as written by toHexString.
	 */
	private static byte parseHexByte(String s) {
		// Radix 16 parsing also accepts a sign, so values from -128 to 255 pass and the cast
		// wraps, e.g. "FF" gives 255 and then byte -1.
		int v = Integer.parseInt(s, 16);
		if (v < Byte.MIN_VALUE || v > 0xFF)
			throw new NumberFormatException(s);
		return (byte) v;
	}

	/**
	 * Constructor.
	 */
	public IssiUAuthenticationParameters(byte[] rs, byte[] ks, byte[] ksprime) {
		// Formatting runs first, so a null or empty array fails inside toHexString rather than
		// with a Bad RS style message.
		super(toHexString(rs) + ", " + toHexString(ks) + ", " + toHexString(ksprime));
		if (rs.length != RS_HEX_DIGITS) 
			throw new IllegalArgumentException("Bad RS");
		if (ks.length != KS_HEX_DIGITS) 
			throw new IllegalArgumentException("Bad KS");
		if (ksprime.length != KSPRIME_HEX_DIGITS) 
			throw new IllegalArgumentException("Bad KS prime");
		
		this.rs = rs;
		this.ks = ks;
		this.ksprime = ksprime;
	}

	/**
	 * Constructor.
	 */
	public IssiUAuthenticationParameters(String value) {
		super(value);
		
        // Splitting on the comma alone and trimming each group accepts ", " as written above or a
        // bare ","; a doubled space inside a group adds an empty token and is rejected.
        String[] valueParts = value.split(",");
        if (valueParts.length != 3) {
        	throw new IllegalArgumentException("Bad authetication params");
        }
        
        String[] byteParts = valueParts[0].trim().split(" ");
        if (byteParts.length != RS_HEX_DIGITS) {
			throw new IllegalArgumentException("Bad RS");
        }
        rs = new byte[RS_HEX_DIGITS];
        for (int idx = 0; idx < rs.length; idx++) {
        	try {
        		rs[idx] = parseHexByte(byteParts[idx]);
        	} catch (NumberFormatException ex) {
    			throw new IllegalArgumentException("Bad RS value: " + byteParts[idx]);
        	}
        }
        
        byteParts = valueParts[1].trim().split(" ");
        if (byteParts.length != KS_HEX_DIGITS) {
			throw new IllegalArgumentException("Bad KS");
        }
        ks = new byte[KS_HEX_DIGITS];
        for (int idx = 0; idx < ks.length; idx++) {
        	try {
        		ks[idx] = parseHexByte(byteParts[idx]);
        	} catch (NumberFormatException ex) {
    			throw new IllegalArgumentException("Bad KS value: " + byteParts[idx]);
        	}
        }
        
        byteParts = valueParts[2].trim().split(" ");
        if (byteParts.length != KSPRIME_HEX_DIGITS) {
			throw new IllegalArgumentException("Bad KS prime");
        }
        ksprime = new byte[KSPRIME_HEX_DIGITS];
        for (int idx = 0; idx < ksprime.length; idx++) {
        	try {
        		ksprime[idx] = parseHexByte(byteParts[idx]);
        	} catch (NumberFormatException ex) {
        		throw new IllegalArgumentException("Bad KS prime value: " + byteParts[idx]);
        	}
        }
	}

	/**
	 * The stored array itself is returned, so changes made through it alter this object.
	 */
	public byte[] getRs() {
		return rs;
	}

	public byte[] getKs() {
		return ks;
	}

	public byte[] getKsprime() {
		return ksprime;
	}

	/*
	 * Begin IssiBodyAttribute methods
	 */
	@Override
	public String getField() {
		return FIELD;
	}
	
	@Override
	public String getCompactField() {
		return COMPACT_FIELD;
	}
	/*
	 * End IssiBodyAttribute methods
	 */
}
