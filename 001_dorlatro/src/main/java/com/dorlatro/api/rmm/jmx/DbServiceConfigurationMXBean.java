/*
 * Declares the database service's settings as read-write MXBean attributes: server type, address,
 * service and admin ports, base directory and the IPC audit topic. DbServerType travels as its
 * constant name.
 */
package com.dorlatro.api.rmm.jmx;

public interface DbServiceConfigurationMXBean {

   DbServerType getDbServerType();

   void setDbServerType(DbServerType dbServerType);

   String getDbIp();

   void setDbIp(String dbIp);

   int getDbServicePort();

   void setDbServicePort(int dbServicePort);

   int getDbAdminPort();

   void setDbAdminPort(int dbAdminPort);

   String getDbBaseDir();

   void setDbBaseDir(String dbBaseDir);

   String getIpcUri();

   void setIpcUri(String ipcUri);

   String getIpcAuditTopic();

   void setIpcAuditTopic(String ipcAuditTopic);

   String getIpcAuditTopicClientId();

   void setIpcAuditTopicClientId(String ipcAuditTopicClientId);

   boolean isIpcAuditTopicTrace();

   void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

}
