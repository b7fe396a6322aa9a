package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * An RTP stream service: RTP received on a unicast address or a multicast group (multicastAddress null for unicast).
 */
public class RtpStreamServiceSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ipAddress = "0.0.0.0";
    private String multicastAddress;
    private String udpPort = "5004";
    private int rtpType = 0;
    private int voxTimeout = 5;
    private int eventsPayloadType = -1;
    private int namedEventPayloadType = 101;
    private int toneEventPayloadType = -1;

    public RtpStreamServiceSettings() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getMulticastAddress() {
        return multicastAddress;
    }

    public void setMulticastAddress(String multicastAddress) {
        this.multicastAddress = multicastAddress;
    }

    public String getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(String udpPort) {
        this.udpPort = udpPort;
    }

    public int getRtpType() {
        return rtpType;
    }

    public void setRtpType(int rtpType) {
        this.rtpType = rtpType;
    }

    public int getVoxTimeout() {
        return voxTimeout;
    }

    public void setVoxTimeout(int voxTimeout) {
        this.voxTimeout = voxTimeout;
    }

    public int getEventsPayloadType() {
        return eventsPayloadType;
    }

    public void setEventsPayloadType(int eventsPayloadType) {
        this.eventsPayloadType = eventsPayloadType;
    }

    public int getNamedEventPayloadType() {
        return namedEventPayloadType;
    }

    public void setNamedEventPayloadType(int namedEventPayloadType) {
        this.namedEventPayloadType = namedEventPayloadType;
    }

    public int getToneEventPayloadType() {
        return toneEventPayloadType;
    }

    public void setToneEventPayloadType(int toneEventPayloadType) {
        this.toneEventPayloadType = toneEventPayloadType;
    }

    @Override
    public String toString() {
        return "RtpStreamServiceSettings [" + "ipAddress=" + ipAddress + ", " + "multicastAddress=" + multicastAddress + ", " + "udpPort=" + udpPort + ", " + "rtpType=" + rtpType + ", " + "voxTimeout=" + voxTimeout + ", " + "eventsPayloadType=" + eventsPayloadType + ", " + "namedEventPayloadType=" + namedEventPayloadType + ", " + "toneEventPayloadType=" + toneEventPayloadType + "]";
    }
}
