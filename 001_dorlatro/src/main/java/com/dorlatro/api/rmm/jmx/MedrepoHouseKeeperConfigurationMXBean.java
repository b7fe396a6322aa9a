/*
 * Declares the house keeper's read-write configuration attributes: database capacity, high and low
 * watermarks for the database and Cfs, session lifetime, database connection settings, Cfs
 * directories and IPC audit settings, each formed from a get/set pair.
 */
package com.dorlatro.api.rmm.jmx;

public interface MedrepoHouseKeeperConfigurationMXBean {
    public long getDbCapacity();
    public void setDbCapacity(long dbCapacity);
    /**
     * Watermarks are plain ints; the interface itself imposes no range on them and no ordering
     * between the high and low values.
     */
    public int getDbHighWatermark();
    public void setDbHighWatermark(int dbHighWatermark);
    public int getDbLowWatermark();
    public void setDbLowWatermark(int dbLowWatermark);
    public int getCfsHighWatermark();
    public void setCfsHighWatermark(int cfsHighWatermark);
    public int getCfsLowWatermark();
    public void setCfsLowWatermark(int cfsLowWatermark);
    public int getSessionLifetime();
    public void  setSessionLifetime(int sessionLifetime);

    public String getDbUri();
    public void setDbUri(String dbUri);
    public String getDbUser();
    public void setDbUser(String dbUser);
    public String getDbPassword();
    public void setDbPassword(String dbPassword);
    public String[] getCfsDirs();
    public void setCfsDirs(String[] cfsDirs);
    
    public String getIpcUri();
    public void setIpcUri(String ipcUri);
    public String getIpcAuditTopic();
    public void setIpcAuditTopic(String ipcAuditTopic);
    public String getIpcAuditTopicClientId();
    public void setIpcAuditTopicClientId(String ipcAuditTopicClientId);
    public boolean isIpcAuditTopicTrace();
    public void setIpcAuditTopicTrace(boolean ipcAuditTopicTrace);

}
