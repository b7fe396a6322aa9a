package com.dorlatro.api.rmm.jmx;

//@startuml { MonitoringServiceControlMXBean.png }

/**
 * Control MBean for the monitoring service.
 * 
 * This interface should only include Xxx, readonly "get" methods
 *  that show the status of a service, as opposed to its
 *  configuration parameters.
 *
 * For methods that perform control functions (e.g. change log
 *  levels), the method name should start with XxxControl (e.g.
 *  doControlHelloWorld).
 */
public interface MonitoringServiceControlMXBean extends LicensedServiceControlMXBean {

	/**
	 * Without descriptor annotations, BaseUrl is shown under its method-derived name. It has no
	 * setter, so it is read-only.
	 */
	public String getBaseUrl();
}
//@enduml
