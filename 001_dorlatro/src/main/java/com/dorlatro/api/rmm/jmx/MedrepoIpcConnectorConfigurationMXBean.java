/*
 * Declares the IPC connector's read-write configuration attributes: the IPC URI, metadata and
 * audit topic settings, database connection, Cfs directories, the CfsrsMap array, and key and
 * trust stores.
 */
package com.dorlatro.api.rmm.jmx;

public interface MedrepoIpcConnectorConfigurationMXBean {
    public String getIpcUri();
    public void setIpcUri(String ipcUri);
    /**
     * The metadata topic carries a group id in addition to a client id and trace flag, while the
     * audit topic has only a client id and trace flag.
     */
    public String getIpcMetaDataTopic();
    public void setIpcMetaDataTopic(String ipcMetaDataTopic);
    public String getIpcMetaDataTopicClientId();
    public void setIpcMetaDataTopicClientId(String ipcMetaDataTopicClientId);
    public String getIpcMetaDataTopicGroupId();
    public void setIpcMetaDataTopicGroupId(String ipcMetaDataTopicGroupId);
    public boolean isIpcMetaDataTopicTrace();
    public void setIpcMetaDataTopicTrace(boolean ipcMetaDataTopicTrace);
    public String getIpcAuditTopic();
    public void setIpcAuditTopic(String ipcAuditTopic);
    public String getIpcAuditTopicClientId();
    public void setIpcAuditTopicClientId(String ipcAuditTopicClientId);
    public boolean isIpcAuditTopicTrace();
    public void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);
    
    public String getDbUri();
    public void setDbUri(String dbUri);
    public String getDbUser();
    public void setDbUser(String dbUser);
    public String getDbPassword();
    public void setDbPassword(String dbPassword);
    public String[] getCfsDirs();
    public void setCfsDirs(String[] cfsDirs);
    /**
     * The setter's parameter is named map rather than cfsrsMap; MXBean attribute names come from
     * the method names, so this does not affect the attribute.
     */
    public String[] getCfsrsMap();
    public void setCfsrsMap(String[] map);
   
    public String getKeyStoreFile();
    public void setKeyStoreFile(String keyStoreFile);
    public String getKeyStorePassword();
    public void setKeyStorePassword(String keyStorePassword);
    public String getTrustStoreFile();
    public void setTrustStoreFile(String trustStoreFile);
    public String getTrustStorePassword();
    public void setTrustStorePassword(String trustStorePassword);
}
