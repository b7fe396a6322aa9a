/*
 * Implements the Ais-Service header, holding one Service value and encoding it as that value's id
 * text, or as an empty body while no value is set.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Ais-Service</code> SIP header.
 * 
 *
 */
public class AisService extends SIPHeader implements AisServiceHeader, ExtensionHeader {

	private static final long serialVersionUID = 203448627316657506L;

	private Service service;

	protected StringBuilder encodeBody(StringBuilder buffer) {
		
		return buffer.append(this.service == null ? "" : this.service.getId());
    }
    
    public AisService() {
		super(NAME);
	}
	
	@Override
	public void setValue(String value) throws ParseException {
		// Service.getEnum returns null for any text other than the seven exact ids, such as
		// "Text-Msg", so that input ends in IllegalArgumentException from setService instead of
		// ParseException.
		this.setService(Service.getEnum(value));
	}

	@Override
	public Service getService() {
		return service;
	}

	@Override
	public void setService(Service service) {
		if (null == service) {
			throw new IllegalArgumentException("Service not specified");
		}
		this.service = service;
	}

}
