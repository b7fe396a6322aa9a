package com.talnetix.base.settings;

import java.io.Serializable;

/**
 * A network interface of the recorder and its IPv4 address (null when it has none).
 */
public class InetInterface implements Serializable {
    private static final long serialVersionUID = 1L;

    private String name;
    private String ipAddress;

    public InetInterface(String name, String ipAddress) {
        this.name = name;
        this.ipAddress = ipAddress;
    }

    public String getName() {
        return name;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public String toString() {
        return "InetInterface [" + "name=" + name + ", " + "ipAddress=" + ipAddress + "]";
    }
}
