package com.dorlatro.api.rmm.jmx;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * Utility to create JMX object names.
 *
 */
public class RmmJmxUtility {

	/**
	 * Utility to create a JMX object name from the argument string.
	 * 
	 * @param on
	 * The string to generate a JMX object name.
	 * @return null if on is not a valid object name.
	 */
	private static ObjectName toObjectName(String on) {
		// A malformed name yields null instead of an exception. Callers here turn a null name into
		// a null proxy, and the matching getter then throws IllegalStateException.
		try {
			return ObjectName.getInstance(on);
		} catch (MalformedObjectNameException | NullPointerException e) {
			return null;
		}		
	}

	/**
	 * Creates a daemon control object name matching <code>com.dorlatro:group=DaemonControl,type=<i>service_type</i></code>. 
	 * 
	 * @param serviceType
	 * Service type, i.e. "RecordingServiceDaemon"
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getDaemonControlObjectName(String serviceType) {
		// For example, "RecordingServiceDaemon" gives
		// com.dorlatro:group=DaemonControl,type=RecordingServiceDaemon. Values are concatenated
		// without quoting, so a comma, colon or equals sign in serviceType adds keys or makes the
		// name malformed, giving null. A null serviceType becomes the text "null", which is still
		// a valid name.
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_DAEMON_CONTROL_GROUP + ",type="
				+ serviceType;
		return toObjectName(on);
	}

	/**
	 * Creates a daemon control object name matching <code>com.dorlatro:group=DaemonControl,type=<i>service_type</i>,name=<i>extension_name</i></code>. 
	 * 
	 * @param serviceType
	 * Service type
	 * @param extensionName
	 * Extension name
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getDaemonControlObjectName(String serviceType,
			String extensionName) {
		// This is the one-argument form with a name key appended. extensionName is also inserted
		// unquoted, so the same rules for commas, colons and equals signs apply.
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_DAEMON_CONTROL_GROUP + ",type="
				+ serviceType + ",name=" + extensionName;
		return toObjectName(on);
	}

	/**
	 * Creates a service control object name matching <code>com.dorlatro:group=ServiceControl,type=<i>service_type</i></code>. 
	 * 
	 * @param serviceType
	 * Service type, i.e. "RecordingService"
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getServiceControlObjectName(
			String serviceType) {
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_SERVICE_CONTROL_GROUP + ",type="
				+ serviceType;
		return toObjectName(on);
	}

	/**
	 * Creates a service control object name matching <code>com.dorlatro:group=ServiceControl,type=<i>service_type</i>,name=<i>extension_name</i></code>. 
	 * 
	 * @param serviceType
	 * Service type
	 * @param extensionName
	 * Extension name
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getServiceControlObjectName(
			String serviceType, String extensionName) {
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_SERVICE_CONTROL_GROUP + ",type="
				+ serviceType + ",name=" + extensionName;
		return toObjectName(on);
	}

	/**
	 * Creates a service configuration object name matching <code>com.dorlatro:group=ServiceConfiguration,type=<i>service_type</i></code>. 
	 * 
	 * @param serviceType
	 * Service type, i.e. "RecordingServiceConfiguration"
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getServiceConfigurationObjectName(
			String serviceType) {
		// For example, "RecordingServiceConfiguration" gives
		// com.dorlatro:group=ServiceConfiguration,type=RecordingServiceConfiguration, which the
		// ServiceConfiguration filter in RmmJmxConstants matches.
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_SERVICE_CONFIGURATION_GROUP + ",type="
				+ serviceType;
		return toObjectName(on);
	}

	/**
	 * Creates a service configuration object name matching <code>com.dorlatro:group=ServiceConfiguration,type=<i>service_type</i>,name=<i>extension_name</i></code>. 
	 * 
	 * @param serviceType
	 * Service type, i.e. "RecordingServiceConfiguration"
	 * @param extensionName
	 * Extension name
	 * @return
	 * The respective object name or null
	 */
	public static ObjectName getServiceConfigurationObjectName(
			String serviceType, String extensionName) {
		String on = RmmJmxConstants.JMX_DOMAIN + ":group="
				+ RmmJmxConstants.JMX_SERVICE_CONFIGURATION_GROUP + ",type="
				+ serviceType + ",name=" + extensionName;
		return toObjectName(on);
	}

}
