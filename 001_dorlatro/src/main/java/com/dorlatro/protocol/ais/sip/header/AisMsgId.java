package com.dorlatro.protocol.ais.sip.header;

import gov.nist.javax.sip.header.ParametersHeader;

import java.text.ParseException;

import javax.sip.header.ExtensionHeader;

/**
 * This class represents the protocol specific "Ais-Msg-id:" header.
 * The header has the following structure:
 * 
 * Ais-Msg-id: MESSAGE-ID;PARAM=VALUE;PARAM=VALUE
 * 
 * Where "MESSAGE-ID" is a identification string, see {@link AisMsgIdHeader.Message}.
 * The header can have multiple parameters.
 * 
 */

public class AisMsgId extends ParametersHeader implements AisMsgIdHeader, ExtensionHeader {

	private static final long serialVersionUID = -3227547433311399441L;

	private Message message;
	
	@Override
	protected StringBuilder encodeBody(final StringBuilder buffer) {
		// Without a message the body is empty, and any parameters are dropped from the encoding.
		if (message == null) {
			return buffer;
		}
		buffer.append(message.getId());
		if (!parameters.isEmpty()) {
			buffer.append(";");
			parameters.encode(buffer);
		}
		return buffer;
	}

	/**
	 * Default constructor.
	 */
	public AisMsgId() {
		super(NAME);
	}

	/**
	 * Check if the given header is equal to this.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		// ensure extending does not impair symmetry
		if (this.getClass() != obj.getClass()) {
			return false;
		}
		AisMsgId other = (AisMsgId) obj;
		// Enum constants are singletons, so == is enough here. Two headers with no message also
		// count as equal.
		return message == other.message && equalParameters(other);
	}

	/**
	 * Parsing a value is not supported; always throws.
	 */
	public void setValue(final String value) throws ParseException {
		throw new ParseException(value, 0);
	}

	@Override
	public AisMsgIdHeader.Message getMessage() {
		return message;
	}

	@Override
	public void setMessage(AisMsgIdHeader.Message message) {
		// Null is rejected, so a message cannot be cleared once it has been set.
		if (null == message) {
			throw new IllegalArgumentException("Message ID not specified");
		}
		this.message = message;
	}

}
