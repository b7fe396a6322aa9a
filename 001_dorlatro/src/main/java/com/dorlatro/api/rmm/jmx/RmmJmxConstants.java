/*
 * Defines the JMX domain and group names from which RmmJmxUtility builds object names, and the
 * query patterns RmiRmmRegistry uses to find MBeans by group.
 */
package com.dorlatro.api.rmm.jmx;

/**
 * Constants used in RMM JMX clients.
 * 
 *
 */
public class RmmJmxConstants {

	public static final String JMX_DOMAIN = "com.dorlatro";

	public static final String JMX_DAEMON_CONTROL_GROUP = "DaemonControl";
	public static final String JMX_SERVICE_CONTROL_GROUP = "ServiceControl";
	public static final String JMX_SERVICE_CONFIGURATION_GROUP = "ServiceConfiguration";

	/**
	 * The trailing ",*" makes each filter a property-list pattern:
	 * com.dorlatro:group=DaemonControl,* matches every MBean in that domain and group, whatever
	 * its type or name keys.
	 */
	public static final String JMX_DAEMON_CONTROL_FILTER = JMX_DOMAIN + ":group="
			+ JMX_DAEMON_CONTROL_GROUP + ",*";
	public static final String JMX_SERVICE_CONTROL_FILTER = JMX_DOMAIN + ":group="
			+ JMX_SERVICE_CONTROL_GROUP + ",*";
	public static final String JMX_SERVICE_CONFIGURATION_FILTER = JMX_DOMAIN
			+ ":group=" + JMX_SERVICE_CONFIGURATION_GROUP + ",*";
	
}
