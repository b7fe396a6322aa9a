/*
 * Adds no members; VrpMediaServerRmmClient proxies it to reach the inherited service control
 * operations.
 */
package com.dorlatro.api.rmm.jmx;

public interface VrpMediaServerControlMXBean extends LicensedServiceControlMXBean {
}
