package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * The <code>Uu-ID</code> header interface, 
 * used to specify a UU identifier.
 * 
 *
 */
public interface AisUuidHeader extends Header {
	
	/** SIP header name. */
	public static final String NAME = "Uu-ID";

	/**
	 * Get the value of the <code>Uu-ID</code> header field.
	 * 
	 * @return The UU identifier.
	 */
	public String getUuid();
	
	/**
	 * Set the Uu-ID.
	 * 
	 * @param uuid
	 */
	public void setUuid(String uuid);

}
