/*
 * Adds no members; TfxMediaServerRmmClient proxies it to reach the inherited service control
 * operations.
 */
package com.dorlatro.api.rmm.jmx;

public interface TfxMediaServerControlMXBean extends LicensedServiceControlMXBean {
}
