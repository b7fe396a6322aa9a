/*
 * Extends LicensedServiceControlMXBean with a BaseUrl attribute. The interface declares only a
 * getter, so the attribute is read-only here, and it carries descriptor annotations.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;

@DescriptorDescription("Audit REST Service control and status.")
public interface AuditRestServiceControlMXBean extends LicensedServiceControlMXBean {

   @DescriptorDisplayName(value="REST Base URL")
   @DescriptorDescription("The base URL for the REST service.")
   String getBaseUrl();

}
