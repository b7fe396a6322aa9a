/*
 * Declares daemon control as an MXBean: start and stop become operations, and isRunning becomes a
 * read-only boolean attribute named Running. Every *RmmClient except the cockpit one proxies it.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;
import com.dorlatro.jmx.annotation.DescriptorImpact;

@DescriptorDescription(value="Daemon control and status.")
public interface DaemonControlMXBean {

   @DescriptorImpact(value="ACTION")
   @DescriptorDescription(value="Attempts to start the daemon, if not already running.")
   void start() throws Exception;

   @DescriptorImpact(value="ACTION")
   @DescriptorDescription(value="Attempts to stop the daemon, if it is running.")
   void stop() throws Exception;

   @DescriptorDisplayName(value="Daemon Running")
   @DescriptorDescription("Whether the daemon is running or not.")
   boolean isRunning();

}
