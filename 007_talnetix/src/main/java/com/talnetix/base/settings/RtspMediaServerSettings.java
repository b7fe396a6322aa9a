package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * Settings of the embedded RTSP media server (RTSP recording clients).
 */
public class RtspMediaServerSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String rtspIpAddress = "0.0.0.0";
    private int rtspTcpPort = 554;
    private String rtpIpAddress = "0.0.0.0";
    private int rtpBasePort = 20000;
    private boolean traceSignalling = false;
    private boolean natInUse = false;
    private String natRtspIpAddress = "";
    private int natRtspTcpPort = 554;
    private String natRtpIpAddress = "";
    private int natRtpBasePort = 20000;

    public RtspMediaServerSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getRtspIpAddress() {
        return rtspIpAddress;
    }

    public void setRtspIpAddress(String rtspIpAddress) {
        this.rtspIpAddress = rtspIpAddress;
    }

    public int getRtspTcpPort() {
        return rtspTcpPort;
    }

    public void setRtspTcpPort(int rtspTcpPort) {
        this.rtspTcpPort = rtspTcpPort;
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

    public String getNatRtspIpAddress() {
        return natRtspIpAddress;
    }

    public void setNatRtspIpAddress(String natRtspIpAddress) {
        this.natRtspIpAddress = natRtspIpAddress;
    }

    public int getNatRtspTcpPort() {
        return natRtspTcpPort;
    }

    public void setNatRtspTcpPort(int natRtspTcpPort) {
        this.natRtspTcpPort = natRtspTcpPort;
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
        return "RtspMediaServerSettings [" + "enabled=" + enabled + ", " + "rtspIpAddress=" + rtspIpAddress + ", " + "rtspTcpPort=" + rtspTcpPort + ", " + "rtpIpAddress=" + rtpIpAddress + ", " + "rtpBasePort=" + rtpBasePort + ", " + "traceSignalling=" + traceSignalling + ", " + "natInUse=" + natInUse + ", " + "natRtspIpAddress=" + natRtspIpAddress + ", " + "natRtspTcpPort=" + natRtspTcpPort + ", " + "natRtpIpAddress=" + natRtpIpAddress + ", " + "natRtpBasePort=" + natRtpBasePort + "]";
    }
}
