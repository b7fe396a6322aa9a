package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * This class represents the protocol specific "Affiliation-Time:" header.
 * The value is formatted as "TIME;age=AGE" where TIME is the affiliation
 * time and AGE the age of the affiliation.
 * 
 */
public class AisAffiliationTime extends SIPHeader implements AisAffiliationTimeHeader, ExtensionHeader {

	private static final long serialVersionUID = 1371011905396475810L;

	private long time;
	private long age;

	@Override
	protected StringBuilder encodeBody(final StringBuilder buffer) {
		// Encodes as TIME;age=AGE, for example 1234567890;age=123456789. Both fields stay 0 until
		// set.
		buffer.append(time);
		buffer.append(";").append(AGE).append("=");
		buffer.append(age);
		return buffer;
	}

	/**
	 * Default constructor.
	 */
	public AisAffiliationTime() {
		super(NAME);
	}

	/**
	 * Parsing a value is not supported; always throws.
	 */
	@Override
	public void setValue(final String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public long getTime() {
		return time;
	}

	@Override
	public void setTime(final long time) {
		// Zero is accepted and only negative values throw. The same rule applies to age.
		if (time < 0) {
			throw new IllegalArgumentException("Accepting time > 0");
		}
		this.time = time;
	}

	@Override
	public long getAge() {
		return age;
	}

	@Override
	public void setAge(final long age) {
		if (age < 0) {
			throw new IllegalArgumentException("Accepting age > 0");
		}
		this.age = age;
	}

}
