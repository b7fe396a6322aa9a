package com.dorlatro.api.rmm.jmx;

public interface VrpMediaServerConfigurationMXBean {

    /**
     * Gets the the binding address for the VRP server.
     *
     * @return          The IP address to which the VRP server must bind.
     */
    java.lang.String getVrpIp();


    /**
     * Sets the the binding address for the VRP server.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP address to which the VRP server must bind.
     */
    void setVrpIp(java.lang.String value);

    /**
     * Gets the the binding port for the VRP server.
     *
     * @return          The IP port to which the VRP server must bind.
     */
    int getVrpPort();


    /**
     * Sets the the binding port for the VRP server.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP port to which the VRP server must bind.
     */
    void setVrpPort(int value);

    /**
     * Gets the The trace status of the VRP server.
     *
     * @return          The trace status of the VRP server.
     */
    boolean isVrpTrace();


    /**
     * Sets the The trace status of the VRP server.
     * 
     * @param  value    The trace status of the VRP server.
     */
    void setVrpTrace(boolean value);

    /**
     * Gets the maximum time in seconds that a VOX session can
     * remain in an idle or hanging state before automatic
     * cleanup will be run.
     *
     * @return          The maximum VOX timeout value.
     */
    long getVoxTimeout();


    /**
     * Sets the maximum time in seconds that a VOX session can
     * remain in an idle or hanging state before automatic
     * cleanup will be run.
     * 
     * @param  value    The maximum VOX timeout value.
     */
    void setVoxTimeout(long value);

    /**
     * Gets the maximum number of simultaneous streams that can run
     * concurrently on the media server. A value of zero (0) indicates
     * that no limit will be imposed by the media server.
     *
     * @return          The maximum number of simultaneous streams.
     */
    int getMaxStreams();


    /**
     * Sets the maximum number of simultaneous streams that can run
     * concurrently on the media server. A value of zero (0) indicates
     * that no limit will be imposed by the media server.
     * 
     * @param  value    The maximum number of simultaneous streams.
     */
    void setMaxStreams(int value);

    /**
     * Gets the The address scheme to be used when parsing the 4 digit address string.
     *
     * @return          The address scheme to be used when parsing the 4 digit address string.
     */
    RadioAddressSchemeType getAddressSchemeType();


    /**
     * Sets the The address scheme to be used when parsing the 4 digit address string.
     * 
     * @param  value    The address scheme to be used when parsing the 4 digit address string.
     */
    void setAddressSchemeType(RadioAddressSchemeType value);

    /**
     * Gets the collection of MPT1343 fleets.
     * <p/>
     * This should be specified as an array of RadioMpt1343Fleet elements.
     *
     * @return          The collection of MPT1343 fleets.
     */
    RadioMpt1343Fleet[] getMpt1343Fleets();


    /**
     * Sets the collection of MPT1343 fleets.
     * <p/>
     * This should be specified as an array of RadioMpt1343Fleet elements.
     * 
     * @param  value    The collection of MPT1343 fleets.
     */
    void setMpt1343Fleets(RadioMpt1343Fleet[] value);

    /**
     * Gets the the radio ANN fleet configuration.
     *
     * @return          The radio ANN fleet configuration.
     */
    RadioAnnFleet getAnnFleet();


    /**
     * Sets the the radio ANN fleet configuration.
     * 
     * @param  value    The radio ANN fleet configuration.
     */
    void setAnnFleet(RadioAnnFleet value);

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
