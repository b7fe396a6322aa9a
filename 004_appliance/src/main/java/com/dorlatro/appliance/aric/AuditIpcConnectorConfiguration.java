package com.dorlatro.appliance.aric;

import com.dorlatro.api.rmm.jmx.AuditIpcConnectorConfigurationMXBean;
import com.dorlatro.config.ApplicationConfiguration;

/**
 * Access to the configuration properties for
 * the Audit IPC Connector.
 *
 */
public class AuditIpcConnectorConfiguration extends ApplicationConfiguration implements AuditIpcConnectorConfigurationMXBean {

    public AuditIpcConnectorConfiguration(AuditIpcConnectorProperties appProperties) {
        super(appProperties);
    }

    // AuditIpcConnectorConfigurationMXBean implementation
    public String getIpcUri() {
        String uri = getAsString(AuditIpcConnectorProperties.ARIC_IPC_URI);
        validateAsUri(uri);
        return uri;
    }

    public void setIpcUri(String uri) {
        validateAsUri(uri);
        setProperty(AuditIpcConnectorProperties.ARIC_IPC_URI, uri);
    }

    public String getIpcAuditTopic() {
        String topic = getAsString(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC);
        validateAsId(topic);
        return topic;
    }

    public void setIpcAuditTopic(String topic) {
        validateAsId(topic);
        setProperty(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC, topic);
    }

    public String getIpcAuditTopicClientId() {
        String id = getAsString(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_CLIENT_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcAuditTopicClientId(String id) {
        validateAsId(id);
        setProperty(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_CLIENT_ID, id);
    }

    public String getIpcAuditTopicGroupId() {
        String id = getAsString(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_GROUP_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcAuditTopicGroupId(String id) {
        validateAsId(id);
        setProperty(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_GROUP_ID, id);
    }

    public boolean isIpcAuditTopicTrace() {
        return getAsBoolean(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_TRACE);
    }

    public void setIpcAuditTopicTrace(boolean ipcTrace) {
        setProperty(AuditIpcConnectorProperties.ARIC_IPC_AUDIT_TOPIC_TRACE, (ipcTrace) ? "yes" : "no");
    }

    public String getDbUri() {
        String uri = getAsString(AuditIpcConnectorProperties.ARIC_DB_URI);
        validateAsJdbcUri(uri);
        return uri;
    }

    public void setDbUri(String uri) {
        validateAsJdbcUri(uri);
        setProperty(AuditIpcConnectorProperties.ARIC_DB_URI, uri);
    }

    public String getDbUser() {
        String user = getAsString(AuditIpcConnectorProperties.ARIC_DB_USER);
        validateAsUser(user);
        return user;
    }

    public void setDbUser(String user) {
        validateAsUser(user);
        setProperty(AuditIpcConnectorProperties.ARIC_DB_USER, user);
    }

    public String getDbPassword() {
        String password = getAsString(AuditIpcConnectorProperties.ARIC_DB_PASSWORD);
        validateAsPassword(password);
        return password;
    }

    public void setDbPassword(String password) {
        validateAsPassword(password);
        setProperty(AuditIpcConnectorProperties.ARIC_DB_PASSWORD, password);
    }
}
