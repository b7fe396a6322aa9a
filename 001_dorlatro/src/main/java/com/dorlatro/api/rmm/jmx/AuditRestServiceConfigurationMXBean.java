/*
 * Declares the settings of the audit REST service as read-write MXBean attributes, one per get/set
 * or is/set pair. The groups are HTTP binding and trace, key and trust stores, the database
 * connection and capacity, and the IPC audit topic.
 */
package com.dorlatro.api.rmm.jmx;

public interface AuditRestServiceConfigurationMXBean {

   String getHttpIp();

   void setHttpIp(String httpIp);

   int getHttpPort();

   void setHttpPort(int httpPort);

   boolean isHttpTrace();

   void setHttpTrace(boolean httpTrace);

   String getKeyStoreFile();

   void setKeyStoreFile(String keyStoreFile);

   String getKeyStorePassword();

   void setKeyStorePassword(String keyStorePassword);

   String getTrustStoreFile();

   void setTrustStoreFile(String trustStoreFile);

   String getTrustStorePassword();

   void setTrustStorePassword(String trustStorePassword);

   String getDbUri();

   void setDbUri(String dbUri);

   String getDbUser();

   void setDbUser(String dbUser);

   String getDbPassword();

   void setDbPassword(String dbPassword);

   /**
    * The capacity is a long here and becomes a Long attribute, whereas CockpitConfigurationMXBean
    * keeps its audit log capacity as an int.
    */
   long getDbCapacity();

   void setDbCapacity(long dbCapacity);

   String getIpcUri();

   void setIpcUri(String ipcUri);

   String getIpcAuditTopic();

   void setIpcAuditTopic(String ipcAuditTopic);

   String getIpcAuditTopicClientId();

   void setIpcAuditTopicClientId(String ipcAuditTopicClientId);

   boolean isIpcAuditTopicTrace();

   void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

}
