package com.dorlatro.api.rmm.jmx;

/**
 * Enumeration for possible RMM client states.
 * 
 *
 */
public enum RmmClientStatus {
	/**
	 * The RMM client is not connected (that is the initial state of a RMM
	 * client instance).
	 */
	OFFLINE,
	
	/**
	 * The RMM client is established and active.
	 */
	ONLINE,
	
	/**
	 * This state is only possible when the RMI JMX server stub associated to
	 * the RMM client instance is invalid. For that reason, such a RMM client
	 * instance cannot connect and must be considered dead.
	 */
	ZOMBIE
}
