package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;
import java.util.Objects;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Uu-ID</code> SIP header.
 * 
 *
 */
public class AisUuid extends SIPHeader implements AisUuidHeader, ExtensionHeader {

	private static final long serialVersionUID = 6321190432757281954L;

	private String uuid;

	@Override
	protected StringBuilder encodeBody(StringBuilder buffer) {
		if (uuid != null) {
			buffer.append(uuid);
		}
		return buffer;
	}

	public AisUuid() {
		super(NAME);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		return Objects.equals(uuid, ((AisUuid) obj).uuid);
	}

	@Override
	public void setValue(String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public String getUuid() {
		return uuid;
	}

	@Override
	public void setUuid(String uuid) {
		if (uuid == null || uuid.trim().isEmpty()) {
			throw new IllegalArgumentException("UU identifier not specified");
		}
		this.uuid = uuid;
	}

}
