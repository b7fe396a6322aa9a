/*
 * Gives typed, validated MXBean access to the RTP media server settings held in the application
 * properties. Unicast and multicast SAPs are stored as property lists of strings: getters parse
 * and validate each entry, and setters validate every entry before writing its toString form.
 * Single-valued IPC settings are validated on both read and write, so a bad value in the file
 * throws when it is read. Trace flags are stored as "yes" or "no".
 */
package com.dorlatro.appliance.rtpms;

import com.dorlatro.api.rmm.jmx.RtpMediaServerConfigurationMXBean;
import com.dorlatro.api.rmm.jmx.RtpMulticastSap;
import com.dorlatro.api.rmm.jmx.RtpUnicastSap;
import com.dorlatro.config.ApplicationConfiguration;
import com.dorlatro.util.NetUtility;

import java.util.List;
import java.util.Vector;

/**
 * Access to the configuration properties for
 * the RTP Media Server.
 *
 */
public class RtpMediaServerConfiguration extends ApplicationConfiguration implements RtpMediaServerConfigurationMXBean {
    /**
     * Bounds passed to validateAsTimeout for each SAP's vox timeout, shared by unicast and
     * multicast SAPs.
     */
    private final long MIN_VOX_TIMEOUT = 2000;
    private final long MAX_VOX_TIMEOUT = 15000;

    /**
     * Checks the address, a port pattern limited to 1024-65535, a limit of four expanded ports,
     * the vox timeout and the three payload types; a pattern that expands to five ports throws
     * IllegalArgumentException.
     */
    private void validate(RtpUnicastSap rtpSap) {
        validateAsIp(rtpSap.getIpAddress());
        validateAsPortRegex(rtpSap.getPortRegex(), 1024, 65535);

        List<Integer> portList = NetUtility.getPortList(rtpSap.getPortRegex());
        if (portList.size() > 4) {
            throw new IllegalArgumentException("Port regex specifies more than 4 ports");
        }

        validateAsTimeout(rtpSap.getVoxTimeout(), MIN_VOX_TIMEOUT, MAX_VOX_TIMEOUT);
        validateAsRtpPt(rtpSap.getEventsPayloadType());
        validateAsRtpPt(rtpSap.getNamedEventPayloadType());
        validateAsRtpPt(rtpSap.getToneEventPayloadType());
    }

    /**
     * Same checks as the unicast form, except the address must be multicast and a network
     * interface name is also validated.
     */
    private void validate(RtpMulticastSap rtpSap) {
        validateAsMulticastIp(rtpSap.getIpAddress());
        validateAsPortRegex(rtpSap.getPortRegex(), 1024, 65535);

        List<Integer> portList = NetUtility.getPortList(rtpSap.getPortRegex());
        if (portList.size() > 4) {
            throw new IllegalArgumentException("Port regex specifies more than 4 ports");
        }

        validateAsNetworkInterface(rtpSap.getNetworkInterfaceName());

        validateAsTimeout(rtpSap.getVoxTimeout(), MIN_VOX_TIMEOUT, MAX_VOX_TIMEOUT);
        validateAsRtpPt(rtpSap.getEventsPayloadType());
        validateAsRtpPt(rtpSap.getNamedEventPayloadType());
        validateAsRtpPt(rtpSap.getToneEventPayloadType());
    }

    public RtpMediaServerConfiguration(RtpMediaServerProperties appProperties) {
        super(appProperties);
    }

    // RtpMediaServerConfigurationMXBean implementation
    public RtpUnicastSap[] getRtpSaps() {
        // An entry that fails to parse or validate throws, and no partial array is returned; an
        // empty list gives an empty array.
        Vector<String> sapValueList = getPropertyList(RtpMediaServerProperties.RTPMS_RTP_SAP_BASE);
        RtpUnicastSap[] rtpSaps = new RtpUnicastSap[sapValueList.size()];

        for (int idx = 0; idx < sapValueList.size(); idx++) {
            String sapValue = sapValueList.get(idx);

            RtpUnicastSap rtpSap = new RtpUnicastSap(sapValue);
            validate(rtpSap);

            rtpSaps[idx] = rtpSap;
        }

        return rtpSaps;
    }

    /**
     * Validates all entries before building any strings, so one bad SAP leaves the stored list
     * untouched; a null array throws NullPointerException in the first loop.
     */
    public void setRtpSaps(RtpUnicastSap[] rtpSaps) {
        for (RtpUnicastSap rtpSap : rtpSaps) {
            validate(rtpSap);
        }

        Vector<String> sapValueList = new Vector<>(rtpSaps.length);
        for (RtpUnicastSap rtpSap : rtpSaps) {
            sapValueList.add(rtpSap.toString());
        }

        setPropertyList(RtpMediaServerProperties.RTPMS_RTP_SAP_BASE, sapValueList);
    }

    /**
     * Follows the same read path as getRtpSaps, but over the multicast list key and with multicast
     * validation.
     */
    public RtpMulticastSap[] getRtpMulticastSaps() {
        Vector<String> sapValueList = getPropertyList(RtpMediaServerProperties.RTPMS_MULTICAST_RTP_SAP_BASE);
        RtpMulticastSap[] rtpSaps = new RtpMulticastSap[sapValueList.size()];

        for (int idx = 0; idx < sapValueList.size(); idx++) {
            String sapValue = sapValueList.get(idx);

            RtpMulticastSap rtpSap = new RtpMulticastSap(sapValue);
            validate(rtpSap);

            rtpSaps[idx] = rtpSap;
        }

        return rtpSaps;
    }

    /**
     * Follows the same write path as setRtpSaps: every entry is validated before anything is
     * written.
     */
    public void setRtpMulticastSaps(RtpMulticastSap[] rtpSaps) {
        for (RtpMulticastSap rtpSap : rtpSaps) {
            validate(rtpSap);
        }

        Vector<String> sapValueList = new Vector<>(rtpSaps.length);
        for (RtpMulticastSap rtpSap : rtpSaps) {
            sapValueList.add(rtpSap.toString());
        }

        setPropertyList(RtpMediaServerProperties.RTPMS_MULTICAST_RTP_SAP_BASE, sapValueList);
    }

    public String getIpcUri()  {
        // Validating after the read makes a bad URI in the file surface here rather than later in
        // the IPC code.
        String uri = getAsString(RtpMediaServerProperties.RTPMS_IPC_URI);
        validateAsUri(uri);
        return uri;
    }

    /**
     * Validation comes before the write, so an invalid URI throws and the stored value stays
     * unchanged.
     */
    public void setIpcUri(String uri) {
        validateAsUri(uri);
        setProperty(RtpMediaServerProperties.RTPMS_IPC_URI, uri);
    }

    public String getIpcSessionTopic() {
        // The topic and client-id getters and setters below all validate with validateAsId, in the
        // same read-then-check and check-then-write order as the URI.
        String topic = getAsString(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC);
        validateAsId(topic);
        return topic;
    }

    public void setIpcSessionTopic(String topic) {
        validateAsId(topic);
        setProperty(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC, topic);
    }

    public String getIpcSessionTopicClientId()  {
        String id = getAsString(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC_CLIENT_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcSessionTopicClientId(String id) {
        validateAsId(id);
        setProperty(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC_CLIENT_ID, id);
    }

    public boolean isIpcSessionTopicTrace() {
        return getAsBoolean(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC_TRACE);
    }

    public void setIpcSessionTopicTrace(boolean ipcTrace) {
        // Booleans are written as "yes" or "no", the same spelling as the trace defaults in
        // RtpMediaServerProperties.
        setProperty(RtpMediaServerProperties.RTPMS_IPC_SESSION_TOPIC_TRACE, (ipcTrace) ? "yes" : "no");
    }

    public String getIpcAuditTopic() {
        String topic = getAsString(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC);
        validateAsId(topic);
        return topic;
    }

    public void setIpcAuditTopic(String topic) {
        validateAsId(topic);
        setProperty(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC, topic);
    }

    public String getIpcAuditTopicClientId()  {
        String id = getAsString(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID);
        validateAsId(id);
        return id;
    }

    public void setIpcAuditTopicClientId(String id) {
        validateAsId(id);
        setProperty(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC_CLIENT_ID, id);
    }

    public boolean isIpcAuditTopicTrace() {
        return getAsBoolean(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC_TRACE);
    }

    public void setIpcAuditTopicTrace(boolean ipcTrace) {
        // Uses the same yes/no encoding as the session topic trace flag.
        setProperty(RtpMediaServerProperties.RTPMS_IPC_AUDIT_TOPIC_TRACE, (ipcTrace) ? "yes" : "no");
    }
}
