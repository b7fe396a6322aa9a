/*
 * Extends the service control MXBean with two read-only int attributes, the licensed session count
 * and the active session count, each carrying a display name and description annotation.
 */
package com.dorlatro.api.rmm.jmx;

import com.dorlatro.jmx.annotation.DescriptorDescription;
import com.dorlatro.jmx.annotation.DescriptorDisplayName;

@DescriptorDescription("Licensed service control and status.")
public interface LicensedServiceControlMXBean
extends ServiceControlMXBean {
    @DescriptorDisplayName("Licensed Sessions")
    @DescriptorDescription("The number of licensed sessions.")
    public int getLicensedSessionCount();
    
    @DescriptorDisplayName("Active Sessions")
    @DescriptorDescription("The number of active sessions.")
    public int getActiveSessionCount();
}
