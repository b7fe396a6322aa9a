package com.dorlatro.api.rmm.jmx;

/**
 * Management attributes of the Tfx media service, exposed as an MXBean. Each get/set or is/set
 * pair forms one read-write JMX attribute named after the accessor, so renaming a method renames
 * the attribute that remote consoles and scripts address. Only the local API bind address and port
 * are documented to reject changes while the service runs, so stop the service before setting
 * them. The trace flag and the IPC settings carry no such restriction. The session and audit
 * message-bus channels are configured separately, each with its own topic, client-id and trace
 * flag, and both use the single bus given by the IPC URI. All attribute types here are strings,
 * ints and booleans, which map directly to JMX open types. A type added later must also map to
 * open types, or calls through the proxy built in TfxMediaServerRmmClient fail at call time.
 */
public interface TfxMediaServerConfigurationMXBean {

    /**
     * Gets the the binding address for the local API.
     *
     * @return          The IP address to which the local API must bind.
     */
    java.lang.String getLogApiIp();


    /**
     * Sets the the binding address for the local API.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP address to which the local API must bind.
     */
    void setLogApiIp(java.lang.String value);

    /**
     * Gets the the binding port for the local API.
     *
     * @return          The IP port to which the local API must bind.
     */
    int getLogApiPort();


    /**
     * Sets the the binding port for the local API.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP port to which the local API must bind.
     */
    void setLogApiPort(int value);

    /**
     * Gets the the API trace control.
     * <p/>
     * This value controls whether packet trace messages will be anabled from the local API.
     *
     * @return          The API trace control.
     */
    boolean isLogApiTrace();


    /**
     * Sets the the API trace control.
     * <p/>
     * This value controls whether packet trace messages will be anabled from the local API.
     * 
     * @param  value    The API trace control.
     */
    void setLogApiTrace(boolean value);

    /**
     * Gets the The URI to be used to connect to the message-bus for internal communications.
     *
     * @return          The URI to be used to connect to the message-bus for internal communications.
     */
    java.lang.String getIpcUri();


    /**
     * Sets the The URI to be used to connect to the message-bus for internal communications.
     * 
     * @param  value    The URI to be used to connect to the message-bus for internal communications.
     */
    void setIpcUri(java.lang.String value);

    /**
     * Gets the The topic name to be used for session notifications from this service.
     *
     * @return          The topic name to be used for session notifications from this service.
     */
    java.lang.String getIpcSessionTopic();


    /**
     * Sets the The topic name to be used for session notifications from this service.
     * 
     * @param  value    The topic name to be used for session notifications from this service.
     */
    void setIpcSessionTopic(java.lang.String value);

    /**
     * Gets the The client-id to be used for session notifications from this service.
     *
     * @return          The client-id to be used for session notifications from this service.
     */
    java.lang.String getIpcSessionTopicClientId();


    /**
     * Sets the The client-id to be used for session notifications from this service.
     * 
     * @param  value    The client-id to be used for session notifications from this service.
     */
    void setIpcSessionTopicClientId(java.lang.String value);

    /**
     * Gets the The trace status of the IPC session channel.
     *
     * @return          The trace status of the IPC session channel.
     */
    boolean isIpcSessionTopicTrace();


    /**
     * Sets the The trace status of the IPC session channel.
     * 
     * @param  value    The trace status of the IPC session channel.
     */
    void setIpcSessionTopicTrace(boolean value);

    /**
     * Gets the The topic name to be used for audit notifications from this service.
     *
     * @return          The topic name to be used for audit notifications from this service.
     */
    java.lang.String getIpcAuditTopic();


    /**
     * Sets the The topic name to be used for audit notifications from this service.
     * 
     * @param  value    The topic name to be used for audit notifications from this service.
     */
    void setIpcAuditTopic(java.lang.String value);

    /**
     * Gets the The client-id to be used for audit notifications from this service.
     *
     * @return          The client-id to be used for audit notifications from this service.
     */
    java.lang.String getIpcAuditTopicClientId();


    /**
     * Sets the The client-id to be used for audit notifications from this service.
     * 
     * @param  value    The client-id to be used for audit notifications from this service.
     */
    void setIpcAuditTopicClientId(java.lang.String value);

    /**
     * Gets the The trace status of the IPC audit channel.
     *
     * @return          The trace status of the IPC audit channel.
     */
    boolean isIpcAuditTopicTrace();


    /**
     * Sets the The trace status of the IPC audit channel.
     * 
     * @param  value    The trace status of the IPC audit channel.
     */
    void setIpcAuditTopicTrace(boolean value);
}
