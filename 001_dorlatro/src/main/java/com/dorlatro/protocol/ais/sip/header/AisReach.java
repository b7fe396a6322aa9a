/*
 * Implements the Ais-Reach header, holding one Reach value and encoding it as that value's id
 * text, or as an empty body while no value is set.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Ais-Reach</code> SIP header.
 * 
 *
 */
public class AisReach extends SIPHeader implements AisReachHeader, ExtensionHeader {

	private static final long serialVersionUID = 6108129708718070329L;

	private Reach reach;

	protected StringBuilder encodeBody(StringBuilder buffer) {
		
		return buffer.append(this.reach == null ? "" : this.reach.getId());
    }
	
	public AisReach() {
		super(NAME);
	}
	
	@Override
	public void setValue(String value) throws ParseException {
		// Reach.getEnum returns null for anything other than the exact lowercase ids, so unknown
		// text fails in setReach with IllegalArgumentException rather than ParseException.
		this.setReach(Reach.getEnum(value));
	}

	@Override
	public Reach getReach() {
		return reach;
	}

	@Override
	public void setReach(Reach reach) {
		if (null == reach) {
			throw new IllegalArgumentException("Reach not specified");
		}
		this.reach = reach;
	}

}
