package com.dorlatro.license;

import java.util.Date;

/**
 * An activation licence, either a TRAL activation key or an L4J product licence.
 */
public interface License {

	/**
	 * @return true if the licence is valid on this node and not expired.
	 */
	public boolean isValid();

	/**
	 * @return true if the licence has an expiry date.
	 */
	public boolean isTrial();

	/**
	 * @return true if the licence has an expiry date that has passed.
	 */
	public boolean isExpired();

	/**
	 * @return the expiry date, or null for a permanent licence.
	 */
	public Date getExpiryDate();

	/**
	 * @return the issue date.
	 */
	public Date getIssueDate();

	/**
	 * @return the number of concurrent sessions the licence allows.
	 */
	public int getSessions();

	/**
	 * @param scfSessions the name of the signed custom feature holding the session count.
	 * @return the number of concurrent sessions the licence allows for that feature.
	 */
	public int getSessions(String scfSessions);
}
