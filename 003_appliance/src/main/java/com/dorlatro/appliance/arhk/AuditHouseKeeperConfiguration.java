package com.dorlatro.appliance.arhk;

import com.dorlatro.api.rmm.jmx.AuditHouseKeeperConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;

/**
 * Access to the configuration properties for
 * the Audit House Keeper.
 *
 */
public class AuditHouseKeeperConfiguration extends ApplicationConfiguration implements AuditHouseKeeperConfigurationMXBean {

    public AuditHouseKeeperConfiguration(AuditHouseKeeperProperties appProperties) {
        super(appProperties);
    }

    // AuditHouseKeeperConfigurationMXBean implementation
    public long getDbCapacity() {
        long capacity = getAsUnsignedLong(AuditHouseKeeperProperties.ARHK_DB_CAPACITY);
        validateAsUnsignedLong(capacity, false);
        return capacity;
    }

    public void setDbCapacity(long capacity) {
        validateAsUnsignedLong(capacity, false);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_CAPACITY, Long.toString(capacity));
    }

    public int getDbHighWatermark() {
        int watermark = getAsUnsignedInt(AuditHouseKeeperProperties.ARHK_DB_HIGH_WATERMARK);
        validateAsPercent(watermark, false);
        return watermark;
    }

    public void setDbHighWatermark(int watermark) {
        validateAsPercent(watermark, false);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_HIGH_WATERMARK, Integer.toString(watermark));
    }

    public int getDbLowWatermark() {
        int watermark = getAsUnsignedInt(AuditHouseKeeperProperties.ARHK_DB_LOW_WATERMARK);
        validateAsPercent(watermark);
        return watermark;
    }

    public void setDbLowWatermark(int watermark) {
        validateAsPercent(watermark);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_LOW_WATERMARK, Integer.toString(watermark));
    }

    public int getEventLifetime() {
        return getAsUnsignedInt(AuditHouseKeeperProperties.ARHK_EVENT_LIFETIME);
    }

    public void setEventLifetime(int lifetime) {
        validateAsUnsignedInt(lifetime);
        setProperty(AuditHouseKeeperProperties.ARHK_EVENT_LIFETIME, Integer.toString(lifetime));
    }

    public String getDbUri() {
        String uri = getAsString(AuditHouseKeeperProperties.ARHK_DB_URI);
        validateAsJdbcUri(uri);
        return uri;
    }

    public void setDbUri(String uri) {
        validateAsJdbcUri(uri);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_URI, uri);
    }

    public String getDbUser() {
        String user = getAsString(AuditHouseKeeperProperties.ARHK_DB_USER);
        validateAsUser(user);
        return user;
    }

    public void setDbUser(String user) {
        validateAsUser(user);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_USER, user);
    }

    public String getDbPassword() {
        String password = getAsString(AuditHouseKeeperProperties.ARHK_DB_PASSWORD);
        validateAsPassword(password);
        return password;
    }

    public void setDbPassword(String password) {
        validateAsPassword(password);
        setProperty(AuditHouseKeeperProperties.ARHK_DB_PASSWORD, password);
    }

    public String getIpcUri() {
        String uri = getAsString(AuditHouseKeeperProperties.ARHK_IPC_URI);
        validateAsUri(uri);
        return uri;
    }

    public void setIpcUri(String uri) {
        validateAsUri(uri);
        setProperty(AuditHouseKeeperProperties.ARHK_IPC_URI, uri);
    }

    public String getIpcAuditTopic() {
        String topic = getAsString(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC);
        validateAsId(topic);
        return topic;
    }

    public void setIpcAuditTopic(String topic) {
        validateAsId(topic);
        setProperty(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC, topic);
    }

    public String getIpcAuditTopicClientId() {
        String id = getAsString(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC_CLIENT_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcAuditTopicClientId(String id) {
        validateAsId(id);
        setProperty(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC_CLIENT_ID, id);
    }

    public boolean isIpcAuditTopicTrace() {
        return getAsBoolean(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC_TRACE);
    }

    public void setIpcAuditTopicTrace(boolean ipcTrace) {
        setProperty(AuditHouseKeeperProperties.ARHK_IPC_AUDIT_TOPIC_TRACE, (ipcTrace) ? "yes" : "no");
    }
}
