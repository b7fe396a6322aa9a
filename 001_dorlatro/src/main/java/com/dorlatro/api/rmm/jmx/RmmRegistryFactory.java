package com.dorlatro.api.rmm.jmx;

import java.net.URI;

/**
 * Registry factory which implements a service lookup mechanism based on the URL
 * scheme.
 * 
 *
 */
public class RmmRegistryFactory {

	/**
	 * Retrieves the RMM registry for a given URI. This method contains the
	 * mapping between the URL scheme and the respective registry.
	 * <p>
	 * Only the following URL schemes are supported:
	 * <ul>
	 * <li>{@code rmi} <i>(RMI registry)</i>
	 * </ul>
	 * 
	 * @param registryUri
	 *            The URI to handle the requested RMM registry.
	 * @return The respective RMM registry, or null if the URI is null or its
	 *         scheme is not supported.
	 */
	public RmmRegistry getRmmRegistry(URI registryUri) {
		if (registryUri == null) {
			return null;
		} else if ("rmi".equals(registryUri.getScheme())) {
			return new RmiRmmRegistry(registryUri);
		} else {
			return null;
		}
	}
}
