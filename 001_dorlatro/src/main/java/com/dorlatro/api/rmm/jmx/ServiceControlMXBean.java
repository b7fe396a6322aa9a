package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;
import com.dorlatro.jmx.annotation.DescriptorImpact;

/**
 * Service life cycle control and status.
 */
@DescriptorDescription("Service control and status.")
public interface ServiceControlMXBean {

	/**
	 * Start the service.
	 */
	@DescriptorImpact("ACTION")
	@DescriptorDescription("Attempts to start the service, if not already running.")
	public void start();

	/**
	 * Attempts an orderly shutdown of the service.
	 */
	@DescriptorImpact("ACTION")
	@DescriptorDescription("Attempts an orderly shutdown of the service, if it is running.")
	public void shutdown();

	/**
	 * Attempts an immediate shutdown of the service.
	 */
	@DescriptorImpact("ACTION")
	@DescriptorDescription("Attempts to immediatly stop the service, if it is running.")
	public void terminate();

	/**
	 * Whether the service is active or not.
	 */
	@DescriptorDisplayName("Service Active")
	@DescriptorDescription("Whether the service is active or not.")
	public boolean isActive();

	/**
	 * Whether the service is processing or not.
	 */
	@DescriptorDisplayName("Service Processing")
	@DescriptorDescription("Whether the service is processing or not.")
	public boolean isProcessing();

	/**
	 * Version of the service.
	 */
	@DescriptorDisplayName("Version")
	@DescriptorDescription("The version of the service.")
	public String getVersion();

}
