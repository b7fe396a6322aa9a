/*
 * Exposes the audit housekeeper's settings through JMX: database capacity, high and low
 * watermarks, event lifetime, the database URI, user and password, and the IPC URI with its audit
 * topic, client id and trace flag. Each getter and setter pair becomes one read-write JMX
 * attribute.
 */
package com.dorlatro.api.rmm.jmx;

public interface AuditHouseKeeperConfigurationMXBean
  {
  public long getDbCapacity();
  public void setDbCapacity(long capacity);
  
  public int getDbHighWatermark();
  public void setDbHighWatermark(int watermark);
  
  public int getDbLowWatermark();
  public void setDbLowWatermark(int watermark);
  
  public int getEventLifetime();
  public void setEventLifetime(int lifetime);
  
  public String getDbUri();
  public void setDbUri(String uri);
  
  public String getDbUser();
  public void setDbUser(String user);
  
  public String getDbPassword();
  public void setDbPassword(String password);
  
  public String getIpcUri();
  public void setIpcUri(String uri);
  
  public String getIpcAuditTopic();
  public void setIpcAuditTopic(String topic);
  
  public String getIpcAuditTopicClientId();
  public void setIpcAuditTopicClientId(String id);
  
  public boolean isIpcAuditTopicTrace();
  public void setIpcAuditTopicTrace(boolean b);
  }
