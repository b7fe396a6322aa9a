package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * Address and base port the recorder's remote management services bind to.
 */
public class RemoteManagerSettings implements Serializable {
    private static final long serialVersionUID = 1L;

    private String ipAddress = "0.0.0.0";
    private int portBase = 10001;

    public RemoteManagerSettings() {
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPortBase() {
        return portBase;
    }

    public void setPortBase(int portBase) {
        this.portBase = portBase;
    }

    @Override
    public String toString() {
        return "RemoteManagerSettings [" + "ipAddress=" + ipAddress + ", " + "portBase=" + portBase + "]";
    }
}
