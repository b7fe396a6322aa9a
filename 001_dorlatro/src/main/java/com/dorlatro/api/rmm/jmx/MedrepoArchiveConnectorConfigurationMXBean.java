/*
 * Declares the read-write configuration attributes a management client reaches through a JMX
 * proxy: source and target endpoints, key and trust stores, archive limits and timing, and IPC
 * audit settings. Each get/set pair forms one attribute under the MXBean naming rules, so renaming
 * only one half of a pair splits it into a read-only and a write-only attribute.
 */
package com.dorlatro.api.rmm.jmx;

import java.util.Date;

public interface MedrepoArchiveConnectorConfigurationMXBean {
    public String getSourceMetaDataUri();
    public void setSourceMetaDataUri(String sourceMetaDataUri);
    public String getSourceCfsUri();
    public void setSourceCfsUri(String sourceCfsUri);
    public String getSourceDbUri();
    public void setSourceDbUri(String sourceDbUri);
    public String getSourceDbUser();
    public void setSourceDbUser(String sourceDbUser);
    public String getSourceDbPassword();
    public void setSourceDbPassword(String sourceDbPassword);
    /**
     * String arrays map to open-type string arrays under the MXBean rules, so the Cfs directory
     * lists travel as plain arrays.
     */
    public String[] getSourceCfsDirs();
    public void setSourceCfsDirs(String[] sourceCfsDirs);
    
    public String getTargetMetaDataUri();
    public void setTargetMetaDataUri(String targetMetaDataUri);
    public String getTargetCfsUri();
    public void setTargetCfsUri(String targetCfsUri);
    public String getTargetDbUri();
    public void setTargetDbUri(String targetDbUri);
    public String getTargetDbUser();
    public void setTargetDbUser(String targetDbUser);
    public String getTargetDbPassword();
    public void setTargetDbPassword(String targetDbPassword);
    public String[] getTargetCfsDirs();
    public void setTargetCfsDirs(String[] targetCfsDirs);
    
    public String getKeyStoreFile();
    public void setKeyStoreFile(String keyStoreFile);
    public String getKeyStorePassword();
    public void setKeyStorePassword(String keyStorePassword);
    public String getTrustStoreFile();
    public void setTrustStoreFile(String trustStoreFile);
    public String getTrustStorePassword();
    public void setTrustStorePassword(String trustStorePassword);
    
    /**
     * The database occupancy limit is a long while the file-system limit is an int, so the two
     * attributes carry different open types.
     */
    public long getArchiveDbMaxOccupancy();
    public void setArchiveDbMaxOccupancy(long archiveDbMaxOccupancy);
    public int getArchiveFsMaxOccupancy();
    public void setArchiveFsMaxOccupancy(int archiveFsMaxOccupancy);
    public long getArchiveBatchDelay();
    public void setArchiveBatchDelay(long archiveBatchDelay);
    public int getArchiveBatchSize();
    public void setArchiveBatchSize(int archiveBatchSize);

    /**
     * Date is one of the MXBean simple open types, so the cycle start time passes through without
     * conversion.
     */
    public Date getArchiveCycleStartTime();
    public void setArchiveCycleStartTime(Date startTime);
    
    public String getIpcUri();
    public void setIpcUri(String ipcUri);
    public String getIpcAuditTopic();
    public void setIpcAuditTopic(String ipcAuditTopic);
    public String getIpcAuditTopicClientId();
    public void setIpcAuditTopicClientId(String ipcAuditTopicClientId);
    /**
     * A boolean getter named with is pairs with its setter to form the IpcAuditTopicTrace
     * attribute.
     */
    public boolean isIpcAuditTopicTrace();
    public void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);
}
