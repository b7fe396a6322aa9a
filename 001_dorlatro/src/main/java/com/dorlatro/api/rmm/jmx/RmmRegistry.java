package com.dorlatro.api.rmm.jmx;

import java.util.List;

/**
 * The common interface for RMM registries, such as an RMI Registry.
 * 
 */
public interface RmmRegistry {

	/**
	 * Queries the RMM registry for all available RMM clients.
	 * 
	 * @return A list of the discovered RMM clients.
	 */
	List<RmmClient> getRmmClients();
}
