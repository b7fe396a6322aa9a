/*
 * Names the DSP types an ADC media server configuration can select.
 */
package com.dorlatro.api.rmm.jmx;

public enum AdcDspType
  {
  SYNWAY_ATP_24A
  ;
  }
