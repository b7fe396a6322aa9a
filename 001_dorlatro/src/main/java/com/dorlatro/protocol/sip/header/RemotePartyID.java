package com.dorlatro.protocol.sip.header;

import gov.nist.javax.sip.header.AddressParametersHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Remote-Party-ID</code> SIP header (draft-ietf-sip-privacy):
 * a name address with parameters such as party=calling|called,
 * screen=yes|no and privacy=off|name|uri|full.
 */
public class RemotePartyID extends AddressParametersHeader implements ExtensionHeader {

	private static final long serialVersionUID = 8846102765417620312L;

	/** SIP header name. */
	public static final String NAME = "Remote-Party-ID";

	public RemotePartyID() {
		super(NAME);
	}

	@Override
	protected StringBuilder encodeBody(StringBuilder buffer) {
		if (address == null) {
			return buffer;
		}
		if (address.getAddressType() == gov.nist.javax.sip.address.AddressImpl.ADDRESS_SPEC) {
			buffer.append('<');
			address.encode(buffer);
			buffer.append('>');
		} else {
			address.encode(buffer);
		}
		if (!parameters.isEmpty()) {
			buffer.append(';');
			parameters.encode(buffer);
		}
		return buffer;
	}

	@Override
	public void setValue(String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	/**
	 * @return the party parameter (calling or called) or null
	 */
	public String getParty() {
		return getParameter("party");
	}

	/**
	 * @return the privacy parameter (off, name, uri, full) or null
	 */
	public String getPrivacy() {
		return getParameter("privacy");
	}

}
