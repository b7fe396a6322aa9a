/*
 * Adds a BaseUrl attribute with descriptor annotations to LicensedServiceControlMXBean. No setter
 * is declared here, so the attribute is read-only.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;

@DescriptorDescription("CFS REST Service control and status.")
public interface CfsRestServiceControlMXBean extends LicensedServiceControlMXBean {

   @DescriptorDisplayName(value="REST Base URL")
   @DescriptorDescription("The base URL for the REST service.")
   String getBaseUrl();

}
