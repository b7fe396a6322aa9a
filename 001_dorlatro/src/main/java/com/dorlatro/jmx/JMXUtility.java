package com.dorlatro.jmx;

import com.dorlatro.api.rmm.jmx.RmmJmxUtility;

import javax.management.ObjectName;

/**
 * Creates the JMX object names that the daemons and services register their MBeans under.
 * <P>
 * The names are those the remote management clients look up (see {@link RmmJmxUtility}):
 * <code>com.dorlatro:group=<i>group</i>,type=<i>type</i></code>.
 *
 */
public class JMXUtility {

	/**
	 * @param serviceType service type, i.e. the service's simple class name
	 * @return <code>com.dorlatro:group=ServiceControl,type=<i>service_type</i></code>, or null
	 */
	public static ObjectName getServiceContextControlObjectName(String serviceType) {
		return RmmJmxUtility.getServiceControlObjectName(serviceType);
	}

	/**
	 * @param serviceType configuration type, i.e. the configuration's simple class name
	 * @return <code>com.dorlatro:group=ServiceConfiguration,type=<i>service_type</i></code>, or null
	 */
	public static ObjectName getServiceConfigurationObjectName(String serviceType) {
		return RmmJmxUtility.getServiceConfigurationObjectName(serviceType);
	}

}
