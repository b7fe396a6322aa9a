package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * Settings of the embedded SIP media server (SIP recording user agents).
 */
public class SipMediaServerSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String sipIpAddress = "0.0.0.0";
    private int sipUdpPort = 5060;
    private String rtpIpAddress = "0.0.0.0";
    private int rtpBasePort = 30000;
    private boolean traceSignalling = false;
    private boolean natInUse = false;
    private String natSipIpAddress = "";
    private int natSipUdpPort = 5060;
    private String natRtpIpAddress = "";
    private int natRtpBasePort = 30000;

    public SipMediaServerSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getSipIpAddress() {
        return sipIpAddress;
    }

    public void setSipIpAddress(String sipIpAddress) {
        this.sipIpAddress = sipIpAddress;
    }

    public int getSipUdpPort() {
        return sipUdpPort;
    }

    public void setSipUdpPort(int sipUdpPort) {
        this.sipUdpPort = sipUdpPort;
    }

    public String getRtpIpAddress() {
        return rtpIpAddress;
    }

    public void setRtpIpAddress(String rtpIpAddress) {
        this.rtpIpAddress = rtpIpAddress;
    }

    public int getRtpBasePort() {
        return rtpBasePort;
    }

    public void setRtpBasePort(int rtpBasePort) {
        this.rtpBasePort = rtpBasePort;
    }

    public boolean isTraceSignalling() {
        return traceSignalling;
    }

    public void setTraceSignalling(boolean traceSignalling) {
        this.traceSignalling = traceSignalling;
    }

    public boolean isNatInUse() {
        return natInUse;
    }

    public void setNatInUse(boolean natInUse) {
        this.natInUse = natInUse;
    }

    public String getNatSipIpAddress() {
        return natSipIpAddress;
    }

    public void setNatSipIpAddress(String natSipIpAddress) {
        this.natSipIpAddress = natSipIpAddress;
    }

    public int getNatSipUdpPort() {
        return natSipUdpPort;
    }

    public void setNatSipUdpPort(int natSipUdpPort) {
        this.natSipUdpPort = natSipUdpPort;
    }

    public String getNatRtpIpAddress() {
        return natRtpIpAddress;
    }

    public void setNatRtpIpAddress(String natRtpIpAddress) {
        this.natRtpIpAddress = natRtpIpAddress;
    }

    public int getNatRtpBasePort() {
        return natRtpBasePort;
    }

    public void setNatRtpBasePort(int natRtpBasePort) {
        this.natRtpBasePort = natRtpBasePort;
    }

    @Override
    public String toString() {
        return "SipMediaServerSettings [" + "enabled=" + enabled + ", " + "sipIpAddress=" + sipIpAddress + ", " + "sipUdpPort=" + sipUdpPort + ", " + "rtpIpAddress=" + rtpIpAddress + ", " + "rtpBasePort=" + rtpBasePort + ", " + "traceSignalling=" + traceSignalling + ", " + "natInUse=" + natInUse + ", " + "natSipIpAddress=" + natSipIpAddress + ", " + "natSipUdpPort=" + natSipUdpPort + ", " + "natRtpIpAddress=" + natRtpIpAddress + ", " + "natRtpBasePort=" + natRtpBasePort + "]";
    }
}
