package com.talnetix.base.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the recording services the GenV connectors start.
 */
public class RecordingServiceProviderSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<RtpStreamServiceSettings> rtpStreamServices = new ArrayList<RtpStreamServiceSettings>();
    private List<RtpStreamServiceSettings> rtpStreamPairServices = new ArrayList<RtpStreamServiceSettings>();
    private RtspMediaServerSettings rtspMediaServer = new RtspMediaServerSettings();
    private SipMediaServerSettings sipMediaServer = new SipMediaServerSettings();
    private VrpServiceSettings vrpService = new VrpServiceSettings();

    public RecordingServiceProviderSettings() {
    }

    public List<RtpStreamServiceSettings> getRtpStreamServices() {
        return rtpStreamServices;
    }

    public void setRtpStreamServices(List<RtpStreamServiceSettings> rtpStreamServices) {
        this.rtpStreamServices = rtpStreamServices;
    }

    public List<RtpStreamServiceSettings> getRtpStreamPairServices() {
        return rtpStreamPairServices;
    }

    public void setRtpStreamPairServices(List<RtpStreamServiceSettings> rtpStreamPairServices) {
        this.rtpStreamPairServices = rtpStreamPairServices;
    }

    public RtspMediaServerSettings getRtspMediaServer() {
        return rtspMediaServer;
    }

    public void setRtspMediaServer(RtspMediaServerSettings rtspMediaServer) {
        this.rtspMediaServer = rtspMediaServer;
    }

    public SipMediaServerSettings getSipMediaServer() {
        return sipMediaServer;
    }

    public void setSipMediaServer(SipMediaServerSettings sipMediaServer) {
        this.sipMediaServer = sipMediaServer;
    }

    public VrpServiceSettings getVrpService() {
        return vrpService;
    }

    public void setVrpService(VrpServiceSettings vrpService) {
        this.vrpService = vrpService;
    }

    @Override
    public String toString() {
        return "RecordingServiceProviderSettings [" + "rtpStreamServices=" + rtpStreamServices + ", " + "rtpStreamPairServices=" + rtpStreamPairServices + ", " + "rtspMediaServer=" + rtspMediaServer + ", " + "sipMediaServer=" + sipMediaServer + ", " + "vrpService=" + vrpService + "]";
    }
}
