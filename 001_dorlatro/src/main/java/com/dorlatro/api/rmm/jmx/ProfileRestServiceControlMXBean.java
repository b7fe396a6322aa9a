package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;

//@startuml { ProfileRestServiceControlMXBean.png }

/**
 * Control MBean for the profile REST service.
 * 
 * This interface should only include Xxx, readonly "get" methods that 
 *  show the status of a service, as opposed to its configuration parameters.
 *
 * For methods that perform control functions (e.g. change log levels),
 *  the method name should start with XxxControl (e.g. doControlHelloWorld).
 * 
 * The @DescriptorDisplayName annotates a method with a good User Experience
 *  (UX) name.  It is a shorthand for UX name of the corresponding attribute
 *  or operation.
 * 
 * The @DescriptorDescription annotates a method with a function description.
 *  It is a shorthand for function description of the corresponding attribute
 *  or operation.
 */
@DescriptorDescription("Profile REST Service control and status.")
public interface ProfileRestServiceControlMXBean extends LicensedServiceControlMXBean {

	/**
	 * BaseUrl is read-only because there is no setter. The annotations set the name and
	 * description shown for it.
	 */
	@DescriptorDisplayName("REST Base URL")
	@DescriptorDescription("The base URL for the REST service.")
	public String getBaseUrl();
	
	/**
	 * ResourceGroup is read-only like BaseUrl. It appears in the descriptor with the display name
	 * and description given here.
	 */
	@DescriptorDisplayName("Resource group")
	@DescriptorDescription("The resource group that identifies the profile.")
	public String getResourceGroup();
}
//@enduml
