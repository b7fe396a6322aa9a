package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * This interface represents the protocol specific "Affiliation-Time:"
 * header. The value is formatted as "TIME1;age=TIME2" where TIME1 is the
 * affiliation time and TIME2 the age of the affiliation.
 * <pre>Affiliation-Time: 1234567890;age=123456789 </pre>
 * 
 */

public interface AisAffiliationTimeHeader extends Header {
	
	/** The protocol specific header name **/
	public static final String NAME = "Affiliation-Time";

	/** The header parameter name for age **/
	public static final String AGE = "age";

	/**
	 * Returns the affiliation time.
	 * 
	 * @return the time.
	 */
	public long getTime();

	/**
	 * Set the time attribute in the header to the new time value.
	 * 
	 * @param time
	 *            - the new time parameter.
	 * @throws IllegalArgumentException
	 *             if the time parameter is negative.
	 */
	public void setTime(long time);

	/**
	 * Gets the age of the affiliation time from this header.
	 * 
	 * @return the age value.
	 */
	public long getAge();

	/**
	 * Sets the age of this header.
	 * 
	 * @param age
	 *            - the new age parameter.
	 * @throws IllegalArgumentException
	 *             if the age parameter is negative.
	 */
	public void setAge(long age);

}
