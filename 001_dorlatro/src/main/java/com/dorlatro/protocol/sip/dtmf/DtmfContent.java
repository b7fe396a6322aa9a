package com.dorlatro.protocol.sip.dtmf;

/**
 * Body of a SIP INFO of type application/dtmf: one DTMF digit
 * (0-9, *, #, A-D).
 */
public class DtmfContent {

	static final String DIGITS = "0123456789*#ABCD";

	private char digit;

	/**
	 * Set and parse the body.
	 * 
	 * @param content Body text
	 * @throws IllegalArgumentException The body is not one DTMF digit
	 */
	public void setContent(String content) {
		String s = (content == null) ? "" : content.trim().toUpperCase();
		if ((s.length() != 1) || (DIGITS.indexOf(s.charAt(0)) < 0)) {
			throw new IllegalArgumentException("Not a DTMF digit: " + content);
		}
		this.digit = s.charAt(0);
	}

	public char getDigit() {
		return digit;
	}

}
