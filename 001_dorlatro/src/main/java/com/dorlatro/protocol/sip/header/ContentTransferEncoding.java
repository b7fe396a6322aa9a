package com.dorlatro.protocol.sip.header;

import gov.nist.javax.sip.header.SIPHeader;

import java.text.ParseException;
import java.util.Objects;

import javax.sip.header.ExtensionHeader;

/**
 * The <code>Content-Transfer-Encoding</code> SIP header (RFC 3261, 7.4.1;
 * the encodings of RFC 2045, e.g. binary, 8bit, base64).
 */
public class ContentTransferEncoding extends SIPHeader implements ExtensionHeader {

	private static final long serialVersionUID = -4309862373505829310L;

	/** SIP header name. */
	public static final String NAME = "Content-Transfer-Encoding";

	private String encoding;

	@Override
	protected StringBuilder encodeBody(StringBuilder buffer) {
		if (encoding != null) {
			buffer.append(encoding);
		}
		return buffer;
	}

	public ContentTransferEncoding() {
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
		return Objects.equals(encoding, ((ContentTransferEncoding) obj).encoding);
	}

	/**
	 * Set the encoding (a token).
	 */
	@Override
	public void setValue(String value) throws ParseException {
		if (value == null || value.trim().isEmpty()) {
			throw new ParseException("Content-Transfer-Encoding not specified", 0);
		}
		this.encoding = value.trim();
	}

	@Override
	public String getValue() {
		return encoding;
	}

}
