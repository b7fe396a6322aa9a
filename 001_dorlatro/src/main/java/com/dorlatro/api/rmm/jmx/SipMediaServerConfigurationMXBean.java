package com.dorlatro.api.rmm.jmx;

public interface SipMediaServerConfigurationMXBean {

    /**
     * Gets the the binding address for the SIP server.
     *
     * @return          The IP address to which the SIP server must bind.
     */
    java.lang.String getSipIp();


    /**
     * Sets the the binding address for the SIP server.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP address to which the SIP server must bind.
     */
    void setSipIp(java.lang.String value);

    /**
     * Gets the the binding port for the SIP server.
     *
     * @return          The IP port to which the SIP server must bind.
     */
    int getSipPort();


    /**
     * Sets the the binding port for the SIP server.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The IP port to which the SIP server must bind.
     */
    void setSipPort(int value);

    /**
     * Gets the the SIP trace control.
     * <p/>
     * This value controls whether packet trace messages will be anabled from the SIP server.
     *
     * @return          The SIP trace control.
     */
    boolean isSipTrace();


    /**
     * Sets the the SIP trace control.
     * <p/>
     * This value controls whether packet trace messages will be anabled from the SIP server.
     * 
     * @param  value    The SIP trace control.
     */
    void setSipTrace(boolean value);

    /**
     * Gets the the local binding address for the RTP service.
     * <p/>
     * The service will listen on multiple ports, starting at the specified
     * port, and initially incrementing by two ports (one for RTP, and one
     * for RCTP) per concurrent call.
     *
     * @return          The local binding address for the RTP service.
     */
    java.lang.String getRtpIp();


    /**
     * Sets the the local binding address for the RTP service.
     * <p/>
     * The service will listen on multiple ports, starting at the specified
     * port, and initially incrementing by two ports (one for RTP, and one
     * for RCTP) per concurrent call.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The local binding address for the RTP service.
     */
    void setRtpIp(java.lang.String value);

    /**
     * Gets the the IP port value used as the starting point from which the
     * next available free port within the range will be selected for RTP
     * and RCTP sessions. This can be a value in the range 1000 to 65535.
     *
     * @return          The base IP port for the RTP service.
     */
    int getRtpPortBase();


    /**
     * Sets the the IP port value used as the starting point from which the
     * next available free port within the range will be selected for RTP
     * and RCTP sessions. This can be a value in the range 1000 to 65535.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The base IP port for the RTP service.
     */
    void setRtpPortBase(int value);

    /**
     * Gets the the local binding address for the RTSP service.
     *
     * @return          the local binding address for the RTSP service.
     */
    java.lang.String getRtspIp();


    /**
     * Sets the the local binding address for the RTSP service.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The local binding address for the RTSP service.
     */
    void setRtspIp(java.lang.String value);

    /**
     * Gets the the local binding port for the RTSP service.
     *
     * @return          The local binding port for the RTSP service.
     */
    int getRtspPort();


    /**
     * Sets the the local binding port for the RTSP service.
     * <p/>
     * If this service is running, this operation will throw an <code>IllegalStateException</code>.
     * 
     * @param  value    The local binding port for the RTSP service.
     */
    void setRtspPort(int value);

    /**
     * Gets the the public binding address for the SIP service.<br/>
     * <b>*</b> If this is not specified, the <i>local</i> address will be used.
     *
     * @return          The public binding address for the SIP service.
     */
    java.lang.String getPublicSipIp();


    /**
     * Sets the the public binding address for the SIP service.<br/>
     * <b>*</b> If this is not specified, the <i>local</i> address will be used.
     * 
     * @param  value    The public binding address for the SIP service.
     */
    void setPublicSipIp(java.lang.String value);

    /**
     * Gets the the public binding port for the SIP service.<br/>
     * <b>*</b> If this is not specified, the <i>local</i> port will be used.
     *
     * @return          The public binding port for the SIP service.
     */
    int getPublicSipPort();


    /**
     * Sets the the public binding port for the SIP service.<br/>
     * <b>*</b> If this is not specified, the <i>local</i> port will be used.
     * 
     * @param  value    The public binding port for the SIP service.
     */
    void setPublicSipPort(int value);

    /**
     * Gets the public address for the RTP service. This must be a
     * resolvable address; you cannot use a generic domain such as
     * 'example.com' that happens to resolve to a generic public
     * gateway service.
     * <p/>
     * This default to the <i>local</i> address.
     *
     * @return          the public address for the RTP service.
     */
    java.lang.String getPublicRtpIp();


    /**
     * Sets the public address for the RTP service. This must be a
     * resolvable address; you cannot use a generic domain such as
     * 'example.com' that happens to resolve to a generic public
     * gateway service.
     * <p/>
     * This default to the <i>local</i> address.
     * 
     * @param  value    the public address for the RTP service.
     */
    void setPublicRtpIp(java.lang.String value);

    /**
     * Gets the the public IP port value used as the starting point from
     * which the next available free port within the range will be selected
     * for RTP and RCTP sessions. This can be a value in the range 1000 to
     * 65535.<br/>
     * <b>*</b> This can be omitted if it is the same as the base local
     * port (<code>rtpPortBase</code>).
     *
     * @return          The public binding port base for the RTP service.
     */
    int getPublicRtpPortBase();


    /**
     * Sets the the public IP port value used as the starting point from
     * which the next available free port within the range will be selected
     * for RTP and RCTP sessions. This can be a value in the range 1000 to
     * 65535.<br/>
     * <b>*</b> This can be omitted if it is the same as the base local
     * port (<code>rtpPortBase</code>).
     * 
     * @param  value    The public binding port base for the RTP service.
     */
    void setPublicRtpPortBase(int value);

    /**
     * Gets the list of user-name to address-of-record bindings.
     * <p>These are used when requests arrive via the web interface to SIP
     * endpoints.</p>
     * <p/>
     * This should be specified as an array of SipAoRBinding elements.
     *
     * @return          The list of user-name to address-of-record bindings.
     */
    SipAoRBinding[] getSipAorBindings();


    /**
     * Sets the list of user-name to address-of-record bindings.
     * <p>These are used when requests arrive via the web interface to SIP
     * endpoints.</p>
     * <p/>
     * This should be specified as an array of SipAoRBinding elements.
     * 
     * @param  value    The list of user-name to address-of-record bindings.
     */
    void setSipAorBindings(SipAoRBinding[] value);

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
