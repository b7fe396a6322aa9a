/*
 * Gives the cockpit a restart operation and a read-only Version attribute. Unlike the service
 * control beans, it extends no shared control interface, and CockpitRmmClient proxies it directly.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;
import com.dorlatro.jmx.annotation.DescriptorImpact;

@DescriptorDescription("Cockpit control and status.")
public interface CockpitControlMXBean {

   @DescriptorImpact(value="ACTION")
   @DescriptorDescription("Attempts to restart the cockpit.")
   void restart();

   @DescriptorDisplayName(value="Version")
   @DescriptorDescription("The version of the cockpit.")
   String getVersion();

}
