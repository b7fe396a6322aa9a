package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * The <code>Registration-Time</code> header interface.
 * 
 *
 */
public interface AisRegistrationTimeHeader extends Header {
	
	/** SIP header name. */
	public static final String NAME = "Registration-Time";
	
	// Parameter name
	/** The age parameter name. */
	public static final String AGE = "age";

	/**
	 * Get the value of the <code>Registration-Time</code> header field.
	 * 
	 * @return The scheduled validity time (in seconds) of a customer's
	 * 		   registration on a mobile radio unit.
	 */
	public long getTime();
	
	/**
	 * Set the Scheduled validity time (<code>0 <= time</code>) (in seconds).
	 * 
	 * @param time
	 */
	public void setTime(long time);

	/**
	 * Get the value of the <code>age</code> parameter.
	 * 
	 * @return The remaining validity time (in seconds) of registered customer's
	 *          record on a mobile radio unit.
	 */
	public long getAge();
	
	/**
	 * Set the remaining validity time (<code>0 <= time</code>) (in seconds)
	 * 
	 * @param age
	 */
	public void setAge(long age);

}
