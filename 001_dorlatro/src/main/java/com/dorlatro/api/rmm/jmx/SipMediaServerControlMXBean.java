/*
 * Adds no members; SipMediaServerRmmClient proxies it to reach the inherited service control
 * operations.
 */
package com.dorlatro.api.rmm.jmx;

public interface SipMediaServerControlMXBean extends LicensedServiceControlMXBean {
}
