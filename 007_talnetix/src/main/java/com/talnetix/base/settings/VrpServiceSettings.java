package com.talnetix.base.settings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings of the embedded VRP media server; addressScheme is a VrpAddressType type, the fleets list holds VrpFleet (MPT1343), annFpp/annMep the ANN fleet.
 */
public class VrpServiceSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean enabled = false;
    private String ipAddress = "0.0.0.0";
    private int udpPort = 7000;
    private boolean traceSignalling = false;
    private int voxTimeout = 5;
    private int addressScheme = 0;
    private List<VrpFleet> fleetsList = new ArrayList<VrpFleet>();
    private int annFpp = 5;
    private int annMep = 5;

    public VrpServiceSettings() {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getUdpPort() {
        return udpPort;
    }

    public void setUdpPort(int udpPort) {
        this.udpPort = udpPort;
    }

    public boolean isTraceSignalling() {
        return traceSignalling;
    }

    public void setTraceSignalling(boolean traceSignalling) {
        this.traceSignalling = traceSignalling;
    }

    public int getVoxTimeout() {
        return voxTimeout;
    }

    public void setVoxTimeout(int voxTimeout) {
        this.voxTimeout = voxTimeout;
    }

    public int getAddressScheme() {
        return addressScheme;
    }

    public void setAddressScheme(int addressScheme) {
        this.addressScheme = addressScheme;
    }

    public List<VrpFleet> getFleetsList() {
        return fleetsList;
    }

    public void setFleetsList(List<VrpFleet> fleetsList) {
        this.fleetsList = fleetsList;
    }

    public int getAnnFpp() {
        return annFpp;
    }

    public void setAnnFpp(int annFpp) {
        this.annFpp = annFpp;
    }

    public int getAnnMep() {
        return annMep;
    }

    public void setAnnMep(int annMep) {
        this.annMep = annMep;
    }

    @Override
    public String toString() {
        return "VrpServiceSettings [" + "enabled=" + enabled + ", " + "ipAddress=" + ipAddress + ", " + "udpPort=" + udpPort + ", " + "traceSignalling=" + traceSignalling + ", " + "voxTimeout=" + voxTimeout + ", " + "addressScheme=" + addressScheme + ", " + "fleetsList=" + fleetsList + ", " + "annFpp=" + annFpp + ", " + "annMep=" + annMep + "]";
    }
}
