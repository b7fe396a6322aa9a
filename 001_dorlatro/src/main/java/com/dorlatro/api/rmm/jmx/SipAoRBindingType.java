package com.dorlatro.api.rmm.jmx;

/**
 * Kind of location binding for a SIP AoR binding entry.
 */
public enum SipAoRBindingType {

	/**
	 * SIP user based location binding.
	 */
	RFC_SIP_USER,

	/**
	 * DMR location binding based on Air Interface Signaling (AIS) user
	 * identifier.
	 */
	DMR_AIS_USER,

	/**
	 * DMR location binding based on Air Interface Signaling (AIS) group
	 * identifier.
	 */
	DMR_AIS_GROUP,

	/**
	 * P25 location binding based on Individual Subscriber Identifier (ISSI)
	 * of a user.
	 */
	P25_ISSI_USER,

	/**
	 * P25 location binding based on Individual Subscriber Identifier (ISSI)
	 * of a group.
	 */
	P25_ISSI_GROUP,

}
