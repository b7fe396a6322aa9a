/*
 * Control MXBean for the ADC media server, adding nothing to LicensedServiceControlMXBean.
 */
package com.dorlatro.api.rmm.jmx;

public interface AdcMediaServerControlMXBean
  extends LicensedServiceControlMXBean
  {

  }
