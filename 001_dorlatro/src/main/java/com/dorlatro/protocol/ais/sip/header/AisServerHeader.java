package com.dorlatro.protocol.ais.sip.header;

import javax.sip.header.Header;

/**
 * The <code>Server</code> header interface, used to support non-SIP
 * LMR infrastructure entities.
 * 
 *
 */
public interface AisServerHeader extends Header {
	
	/** SIP header name. */
	public static final String NAME = "Server";
	
	// Parameter names
	/** The version parameter. */
	public static final String VERSION = "version";
	/** The instance parameter. */
	public static final String INSTANCE = "instance";

	/**
	 * Get the value of the <code>Server</code> header field.
	 * 
	 * @return The <code>network_name</code> provided by the LMR
	 * 		  system for which the server acts as a gateway and/or a dispatcher
	 */
	public String getNetworkName();
	
	/**
	 * Set the network-name.
	 * 
	 * @param networkName
	 */
	public void setNetworkName(String networkName);

	/**
	 * Get the value of the <code>network_type</code> parameter.
	 * 
	 * @return The <code>network_type</code> provided by the LMR
	 * 		  system for which the server acts as a gateway and/or a dispatcher
	 */
	public String getNetworkType();
	
	/**
	 * Set the network-type.
	 * 
	 * @param networkType
	 */
	public void setNetworkType(String networkType);
	
	/**
	 * Get the value of the <code>version</code> parameter.
	 * 
	 * @return A version identifier for the LMR system for which the server acts
	 * 		   a gateway and/or a dispatcher.
	 */
	public String getVersion();
	
	/**
	 * Set the version parameter.
	 * 
	 * @param version
	 */
	public void setVersion(String version);
	
	/**
	 * Get the value of the <code>instance</code> parameter.
	 * 
	 * @return A unique identifier for a specific LMR radio unit or equipment
	 * 		  managed by the server acting as a gateway and/or dispatcher.
	 */
	public String getInstance();
	
	/**
	 * Set the instance parameter.
	 * 
	 * @param instance
	 */
	public void setInstance(String instance);

}
