/*
 * Implements the Registration-Time header as two non-negative longs, written as the time followed
 * by an age parameter. Raw text cannot be parsed into it.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Registration-Time</code> SIP header.
 * 
 *
 */
public class AisRegistrationTime extends SIPHeader implements AisRegistrationTimeHeader, ExtensionHeader {

	private static final long serialVersionUID = 366803930060913306L;
	
	private long time;
	private long age;

	protected StringBuilder encodeBody(StringBuilder buffer) {
		
		// Both fields start at 0, so an untouched header encodes as "0;age=0", while time 3600
		// with age 120 gives "3600;age=120".
		buffer.append(this.time)
			.append(";").append(AGE).append("=").append(this.age);
		
		return buffer;
    }
	
    public AisRegistrationTime() {
		super(NAME);
	}
	
	@Override
	public void setValue(String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public long getTime() {
		return this.time;
	}

	@Override
	public void setTime(long time) {
		// Zero passes this check and only negative values are refused, and the same rule holds for
		// age.
		if (time < 0) {
			throw new IllegalArgumentException("Accepting time > 0");
		}
		this.time = time;
	}

	@Override
	public long getAge() {
		return this.age;
	}

	@Override
	public void setAge(long age) {
		if (age < 0) {
			throw new IllegalArgumentException("Accepting age > 0");
		}
		this.age = age;
	}

}
