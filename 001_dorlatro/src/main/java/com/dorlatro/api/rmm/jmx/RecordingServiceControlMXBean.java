package com.dorlatro.api.rmm.jmx;

//@startuml { RecordingServiceControlMXBean.png }

/**
 * Control MBean for the recording service.
 * 
 * This interface should only include Xxx, readonly "get"
 *  methods that show the status of a service, as opposed to
 *  its configuration parameters.
 *
 * For methods that perform control functions (e.g. change log
 *  levels), the method name should start with XxxControl (e.g.
 *  doControlHelloWorld).
 */
public interface RecordingServiceControlMXBean extends LicensedServiceControlMXBean {
	
	/**
	 * A read-only attribute, because there is no setter.
	 */
	String[] getActiveSessionIds();
	
	/**
	 * A void method with a parameter is exposed as a JMX operation, not an attribute.
	 */
	public void endSession(String sessionId);
}
//@enduml
