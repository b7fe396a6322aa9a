/*
 * Extends ServiceControlMXBean with a BaseUrl attribute and its descriptor text; no setter is
 * declared here, so BaseUrl is read-only.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;

@DescriptorDescription("Database Service control and status.")
public interface DbServiceControlMXBean extends ServiceControlMXBean {

   @DescriptorDisplayName(value="Database Base URL")
   @DescriptorDescription("The base URL for the database service.")
   String getBaseUrl();

}
