/*
 * Builds an outgoing SIP extension header that encodes as the word service-attributes, followed by
 * semicolon-separated parameters when any are set. Each setter checks its argument, removes any
 * earlier value under its parameter name and stores the new one. Each getter reads that same name
 * back from the inherited parameter list. Because the header cannot be parsed from text, values
 * arrive only through the setters.
 */
package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * This class represents the protocol specific "Ais-Msg-options:" header.
 * It specifies service attributes for the corresponding message. The header
 * has the following structure:
 * 
 * Ais-Msg-options: service-attributes;PARAM=VALUE;PARAM=VALUE
 * 
 * The core parameters are "transmission-type", "coding", "rate",
 * "source-port" and "destination-port".
 * 
 */

public class AisMsgOptions extends ParametersHeader implements AisMsgOptionsHeader, ExtensionHeader {

	private static final long serialVersionUID = 1741344260452064371L;

	@Override
	protected StringBuilder encodeBody(final StringBuilder buffer) {
		buffer.append("service-attributes");
		// With no parameters the body is just service-attributes, with no trailing semicolon.
		if (!parameters.isEmpty()) {
			buffer.append(";");
			parameters.encode(buffer);
		}
		return buffer;
	}

	/**
	 * Default constructor.
	 */
	public AisMsgOptions() {
		super("Ais-Msg-options");
	}

	/**
	 * Parsing a value is not supported; always throws.
	 */
	@Override
	public void setValue(final String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public String getTransmissionType() {
		return getParameter("transmission-type");
	}

	@Override
	public void setTransmissionType(final String transmissionType) {
		if (transmissionType == null) {
			throw new IllegalArgumentException("Transmission type not specified");
		}
		// Removing first leaves only the new value under this name.
		removeParameter("transmission-type");
		try {
			setParameter("transmission-type", transmissionType);
		} catch (ParseException e) {
			// nothing to do
		}
	}
	
	@Override
	public String getCoding() {
		return getParameter("coding");
	}

	@Override
	public void setCoding(final String coding) {
		if (coding == null) {
			throw new IllegalArgumentException("Coding not specified");
		}
		removeParameter("coding");
		try {
			setParameter("coding", coding);
		} catch (ParseException e) {
			// nothing to do
		}
	}

	@Override
	public String getRate() {
		return getParameter("rate");
	}

	@Override
	public void setRate(final String rate) {
		if (rate == null) {
			throw new IllegalArgumentException("Rate not specified");
		}
		removeParameter("rate");
		try {
			setParameter("rate", rate);
		} catch (ParseException e) {
			// nothing to do			
		}
	}

	@Override
	public int getSourcePort() {
		return getParameterAsInt("source-port");
	}

	@Override
	public void setSourcePort(final int port) {
		// Ports are limited to 0 through 7; values such as 8 or -1 throw before the old value is
		// touched.
		if (port < 0 || port > 7) {
			throw new IllegalArgumentException("Accepting port 0 to 7, inclusive");
		}
		removeParameter("source-port");
		setParameter("source-port", port);
	}

	@Override
	public int getDestinationPort() {
		return getParameterAsInt("destination-port");
	}

	@Override
	public void setDestinationPort(final int port) {
		// Uses the same 0 to 7 range as the source port, and a rejected value leaves the existing
		// parameter in place.
		if (port < 0 || port > 7) {
			throw new IllegalArgumentException("Accepting port 0 to 7, inclusive");
		}
		removeParameter("destination-port");
		setParameter("destination-port", port);
	}

}
