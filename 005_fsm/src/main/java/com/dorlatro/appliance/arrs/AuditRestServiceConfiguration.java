package com.dorlatro.appliance.arrs;

import com.dorlatro.api.rmm.jmx.AuditRestServiceConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.db.JdbcURI;

/**
 * Access to the configuration properties for
 * the Audit REST Service.
 *
 */
public class AuditRestServiceConfiguration extends ApplicationConfiguration implements AuditRestServiceConfigurationMXBean {

    public AuditRestServiceConfiguration(AuditRestServiceProperties appProperties) {
        super(appProperties);
    }

    public String getVersion() {
        return getProperty(AuditRestServiceProperties.VERSION);
    }

    // parts of the remote audit DB URI
    public String getDbName() {
        return JdbcURI.create(getDbUri()).getDbName();
    }

    public String getDbIp() {
        return JdbcURI.create(getDbUri()).getHost();
    }

    public int getDbPort() {
        return JdbcURI.create(getDbUri()).getPort();
    }

    // AuditRestServiceConfigurationMXBean implementation
    public String getHttpIp() {
        String ip = getAsString(AuditRestServiceProperties.ARRS_HTTP_IP);
        validateAsIp(ip);
        return ip;
    }

    public void setHttpIp(String ip) {
        validateAsIp(ip);
        setProperty(AuditRestServiceProperties.ARRS_HTTP_IP, ip);
    }

    public int getHttpPort() {
        int port = getAsUnsignedInt(AuditRestServiceProperties.ARRS_HTTP_PORT);
        validateAsPort(port);
        return port;
    }

    public void setHttpPort(int port) {
        validateAsPort(port);
        setProperty(AuditRestServiceProperties.ARRS_HTTP_PORT, Integer.toString(port));
    }

    public boolean isHttpTrace() {
        return getAsBoolean(AuditRestServiceProperties.ARRS_HTTP_TRACE);
    }

    public void setHttpTrace(boolean httpTrace) {
        setProperty(AuditRestServiceProperties.ARRS_HTTP_TRACE, (httpTrace) ? "yes" : "no");
    }

    public String getKeyStoreFile() {
        return getAsString(AuditRestServiceProperties.ARRS_KEYSTORE_FILE, true);
    }

    public void setKeyStoreFile(String keyStoreFile) {
        validateAsFile(keyStoreFile);
        setProperty(AuditRestServiceProperties.ARRS_KEYSTORE_FILE, keyStoreFile);
    }

    public String getKeyStorePassword() {
        return getAsString(AuditRestServiceProperties.ARRS_KEYSTORE_PASSWORD, true);
    }

    public void setKeyStorePassword(String keyStorePassword) {
        validateAsPassword(keyStorePassword);
        setProperty(AuditRestServiceProperties.ARRS_KEYSTORE_PASSWORD, keyStorePassword);
    }

    public String getTrustStoreFile() {
        return getAsString(AuditRestServiceProperties.ARRS_TRUSTSTORE_FILE, true);
    }

    public void setTrustStoreFile(String trustStoreFile) {
        validateAsFile(trustStoreFile);
        setProperty(AuditRestServiceProperties.ARRS_TRUSTSTORE_FILE, trustStoreFile);
    }

    public String getTrustStorePassword() {
        return getAsString(AuditRestServiceProperties.ARRS_TRUSTSTORE_PASSWORD, true);
    }

    public void setTrustStorePassword(String trustStorePassword) {
        validateAsPassword(trustStorePassword);
        setProperty(AuditRestServiceProperties.ARRS_TRUSTSTORE_PASSWORD, trustStorePassword);
    }

    public String getDbUri() {
        String uri = getAsString(AuditRestServiceProperties.ARRS_DB_URI);
        validateAsRemoteJdbcUri(uri);
        return uri;
    }

    public void setDbUri(String uri) {
        validateAsRemoteJdbcUri(uri);
        setProperty(AuditRestServiceProperties.ARRS_DB_URI, uri);
    }

    public String getDbUser() {
        String user = getAsString(AuditRestServiceProperties.ARRS_DB_USER);
        validateAsUser(user);
        return user;
    }

    public void setDbUser(String user) {
        validateAsUser(user);
        setProperty(AuditRestServiceProperties.ARRS_DB_USER, user);
    }

    public String getDbPassword() {
        String password = getAsString(AuditRestServiceProperties.ARRS_DB_PASSWORD);
        validateAsPassword(password);
        return password;
    }

    public void setDbPassword(String password) {
        validateAsPassword(password);
        setProperty(AuditRestServiceProperties.ARRS_DB_PASSWORD, password);
    }

    public long getDbCapacity() {
        long capacity = getAsUnsignedLong(AuditRestServiceProperties.ARRS_DB_CAPACITY);
        validateAsUnsignedLong(capacity, false);
        return capacity;
    }

    public void setDbCapacity(long capacity) {
        validateAsUnsignedLong(capacity, false);
        setProperty(AuditRestServiceProperties.ARRS_DB_CAPACITY, Long.toString(capacity));
    }

    public String getIpcUri() {
        String uri = getAsString(AuditRestServiceProperties.ARRS_IPC_URI);
        validateAsUri(uri);
        return uri;
    }

    public void setIpcUri(String uri) {
        validateAsUri(uri);
        setProperty(AuditRestServiceProperties.ARRS_IPC_URI, uri);
    }

    public String getIpcAuditTopic() {
        String topic = getAsString(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC);
        validateAsId(topic);
        return topic;
    }

    public void setIpcAuditTopic(String topic) {
        validateAsId(topic);
        setProperty(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC, topic);
    }

    public String getIpcAuditTopicClientId() {
        String id = getAsString(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC_CLIENT_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcAuditTopicClientId(String id) {
        validateAsId(id);
        setProperty(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC_CLIENT_ID, id);
    }

    public boolean isIpcAuditTopicTrace() {
        return getAsBoolean(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC_TRACE);
    }

    public void setIpcAuditTopicTrace(boolean ipcTrace) {
        setProperty(AuditRestServiceProperties.ARRS_IPC_AUDIT_TOPIC_TRACE, (ipcTrace) ? "yes" : "no");
    }
}
