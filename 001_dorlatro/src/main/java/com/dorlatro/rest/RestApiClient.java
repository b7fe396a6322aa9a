package com.dorlatro.rest;

import java.util.List;
import java.util.Map;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.jaxrs.client.WebClient;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base of the REST API clients: a CXF {@link WebClient} on the service's base address with the
 * providers the client names.
 */
public class RestApiClient {

	protected static Logger logger = LoggerFactory.getLogger(RestApiClient.class);

	/**
	 * The web client; each call resets it to the base address first.
	 */
	protected WebClient wc;

	/**
	 * @return the JAX-RS providers (readers and writers) of the client; none by default.
	 */
	protected List<Object> getProviders() {
		return null;
	}

	private HTTPConduit getConduit() {
		return WebClient.getConfig(wc).getHttpConduit();
	}

	/**
	 * Creates a client of the service at the given base address.
	 *
	 * @param baseAddress the service's base address, e.g. http://host:port/context
	 */
	public RestApiClient(String baseAddress) {
		List<Object> providers = getProviders();
		wc = (providers == null) ? WebClient.create(baseAddress) : WebClient.create(baseAddress, providers);
	}

	/**
	 * @return the HTTP client policy (timeouts) of the client's conduit.
	 */
	public HTTPClientPolicy getClientPolicy() {
		return getConduit().getClient();
	}

	/**
	 * @param clientPolicy the HTTP client policy (timeouts) to use.
	 */
	public void setClientPolicy(HTTPClientPolicy clientPolicy) {
		getConduit().setClient(clientPolicy);
	}

	/**
	 * @param tlsParameters the TLS parameters used for https base addresses.
	 */
	public void setTlsParameters(TLSClientParameters tlsParameters) {
		getConduit().setTlsClientParameters(tlsParameters);
	}

	/**
	 * Adds the query parameters to the current request.
	 *
	 * @param queryParams query parameters by name
	 */
	protected void withQuery(Map<String, Object> queryParams) {
		if (queryParams == null) {
			return;
		}
		for (Map.Entry<String, Object> e : queryParams.entrySet()) {
			wc = wc.query(e.getKey(), e.getValue());
		}
	}

	/**
	 * Releases the client's connection.
	 */
	public void close() {
		if (wc != null) {
			wc.close();
		}
	}
}
