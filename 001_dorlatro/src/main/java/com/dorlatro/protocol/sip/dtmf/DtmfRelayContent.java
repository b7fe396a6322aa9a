package com.dorlatro.protocol.sip.dtmf;

/**
 * Body of a SIP INFO of type application/dtmf-relay: lines of
 * <code>Signal=5</code> and <code>Duration=160</code> (milliseconds).
 * Signals 10 and 11 stand for * and #.
 */
public class DtmfRelayContent {

	private char digit;
	private int duration;

	/**
	 * Set and parse the body.
	 * 
	 * @param content Body text
	 * @throws IllegalArgumentException The body holds no valid Signal line
	 */
	public void setContent(String content) {
		char d = 0;
		int dur = -1;
		for (String line : ((content == null) ? "" : content).split("\r?\n")) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim();
			String value = line.substring(eq + 1).trim().toUpperCase();
			if ("Signal".equalsIgnoreCase(key)) {
				if ("10".equals(value)) {
					value = "*";
				}
				else if ("11".equals(value)) {
					value = "#";
				}
				if ((value.length() != 1) || (DtmfContent.DIGITS.indexOf(value.charAt(0)) < 0)) {
					throw new IllegalArgumentException("Not a DTMF signal: " + value);
				}
				d = value.charAt(0);
			}
			else if ("Duration".equalsIgnoreCase(key)) {
				try {
					dur = Integer.parseInt(value);
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException("Not a DTMF duration: " + value, e);
				}
			}
		}
		if (d == 0) {
			throw new IllegalArgumentException("No DTMF signal in: " + content);
		}
		this.digit = d;
		this.duration = dur;
	}

	public char getDigit() {
		return digit;
	}

	/**
	 * @return the duration in milliseconds or -1 if not given
	 */
	public int getDuration() {
		return duration;
	}

}
