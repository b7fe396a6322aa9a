/*
 * Exposes the ADC media server's settings through JMX: the channel list, DSP type and its two
 * trace flags, and the IPC URI with session and audit topics, their client ids and trace switches.
 * Each getter and setter pair becomes one read-write attribute, and AdcChannel values cross the
 * MXBean mapping by way of their annotated constructor.
 */
package com.dorlatro.api.rmm.jmx;

public interface AdcMediaServerConfigurationMXBean
  {
  public AdcChannel[] getChannels();
  public void setChannels(AdcChannel[] array);
  
  public AdcDspType getDspType();
  public void setDspType(AdcDspType type);
  
  public boolean isDspEventTrace();
  public void setDspEventTrace(boolean b);
  
  public boolean isDspBufferTrace();
  public void setDspBufferTrace(boolean b);
  
  public String getIpcUri();
  public void setIpcUri(String uri);
  
  public String getIpcSessionTopic();
  public void setIpcSessionTopic(String topic);
  
  public String getIpcSessionTopicClientId();
  public void setIpcSessionTopicClientId(String id);
  
  public boolean isIpcSessionTopicTrace();
  public void setIpcSessionTopicTrace(boolean b);
  
  public String getIpcAuditTopic();
  public void setIpcAuditTopic(String topic);
  
  public String getIpcAuditTopicClientId();
  public void setIpcAuditTopicClientId(String id);
  
  public boolean isIpcAuditTopicTrace();
  public void setIpcAuditTopicTrace(boolean b);
  
  }
