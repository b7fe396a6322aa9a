/*
 * Declares the settings of the CFS REST service as read-write MXBean attributes: HTTP address,
 * port and trace, key and trust stores, a list of CFS directories and the IPC audit topic. The CFS
 * REST service client reaches it through a proxy.
 */
package com.dorlatro.api.rmm.jmx;

public interface CfsRestServiceConfigurationMXBean {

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

   /**
    * The directory list is a String[], exposed as an array-of-String attribute, so the whole list
    * is written in one attribute set.
    */
   String[] getCfsDirs();

   void setCfsDirs(String[] cfsDirs);

   String getIpcUri();

   void setIpcUri(String ipcUri);

   String getIpcAuditTopic();

   void setIpcAuditTopic(String ipcAuditTopic);

   String getIpcAuditTopicClientId();

   void setIpcAuditTopicClientId(String ipcAuditTopicClientId);

   boolean isIpcAuditTopicTrace();

   void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

}
