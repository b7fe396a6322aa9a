package com.dorlatro.api.rmm.jmx;

/**
 * Service control MXBean for the RTP Media Server.
 *
 */
public interface RtpMediaServerControlMXBean extends
		LicensedServiceControlMXBean {
}
