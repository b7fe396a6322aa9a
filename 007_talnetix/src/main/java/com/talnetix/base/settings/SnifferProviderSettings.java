package com.talnetix.base.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the passive sniffer provider; clientConnectionType and callManagerType are SnifferClientConnectionType and SnifferCallManagerType types, rtpEndpoints the ip:port endpoints recorded without signalling.
 */
public class SnifferProviderSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private int clientConnectionType = 0;
    private int callManagerType = 0;
    private String lanPort = "eth1";
    private String pcapFileName = "";
    private boolean traceSignalling = false;
    private String serviceAddress = "0.0.0.0";
    private int servicePort = 9090;
    private List<String> rtpEndpoints = new ArrayList<String>();

    public SnifferProviderSettings() {
    }

    public int getClientConnectionType() {
        return clientConnectionType;
    }

    public void setClientConnectionType(int clientConnectionType) {
        this.clientConnectionType = clientConnectionType;
    }

    public int getCallManagerType() {
        return callManagerType;
    }

    public void setCallManagerType(int callManagerType) {
        this.callManagerType = callManagerType;
    }

    public String getLanPort() {
        return lanPort;
    }

    public void setLanPort(String lanPort) {
        this.lanPort = lanPort;
    }

    public String getPcapFileName() {
        return pcapFileName;
    }

    public void setPcapFileName(String pcapFileName) {
        this.pcapFileName = pcapFileName;
    }

    public boolean isTraceSignalling() {
        return traceSignalling;
    }

    public void setTraceSignalling(boolean traceSignalling) {
        this.traceSignalling = traceSignalling;
    }

    public String getServiceAddress() {
        return serviceAddress;
    }

    public void setServiceAddress(String serviceAddress) {
        this.serviceAddress = serviceAddress;
    }

    public int getServicePort() {
        return servicePort;
    }

    public void setServicePort(int servicePort) {
        this.servicePort = servicePort;
    }

    public List<String> getRtpEndpoints() {
        return rtpEndpoints;
    }

    public void setRtpEndpoints(List<String> rtpEndpoints) {
        this.rtpEndpoints = rtpEndpoints;
    }

    @Override
    public String toString() {
        return "SnifferProviderSettings [" + "clientConnectionType=" + clientConnectionType + ", " + "callManagerType=" + callManagerType + ", " + "lanPort=" + lanPort + ", " + "pcapFileName=" + pcapFileName + ", " + "traceSignalling=" + traceSignalling + ", " + "serviceAddress=" + serviceAddress + ", " + "servicePort=" + servicePort + ", " + "rtpEndpoints=" + rtpEndpoints + "]";
    }
}
