package com.dorlatro.api.rmm.jmx;

/**
 * RtspMediaServer specific control and status.
 */
public interface RtspMediaServerControlMXBean extends LicensedServiceControlMXBean {

}
