/*
 * Declares the settings of the audit IPC connector as an MXBean. Each get/set or is/set pair
 * becomes one read-write JMX attribute, covering the IPC endpoint, the audit topic identifiers and
 * a database URI with its credentials.
 */
package com.dorlatro.api.rmm.jmx;

public interface AuditIpcConnectorConfigurationMXBean {

   String getIpcUri();

   void setIpcUri(String ipcUri);

   String getIpcAuditTopic();

   void setIpcAuditTopic(String ipcAuditTopic);

   String getIpcAuditTopicClientId();

   void setIpcAuditTopicClientId(String ipcAuditTopicClientId);

   String getIpcAuditTopicGroupId();
   
   void setIpcAuditTopicGroupId(String ipcAuditTopicGroupId);

   boolean isIpcAuditTopicTrace();

   void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

   String getDbUri();

   void setDbUri(String dbUri);

   String getDbUser();

   void setDbUser(String dbUser);

   String getDbPassword();

   void setDbPassword(String dbPassword);

}
