package com.talnetix.app.services;

import com.talnetix.base.settings.InetInterface;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recorder's network interfaces and their IPv4 addresses.
 *
 */
public class NetworkService {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.services");

	private static NetworkService instance = new NetworkService();

	public static NetworkService getInstance() {
		return instance;
	}

	private NetworkService() {
	}

	/**
	 * @return the interfaces that are up, one entry per IPv4 address (ip address null if it has none)
	 */
	public List<InetInterface> getInetInterfaces() {
		List<InetInterface> inetList = new ArrayList<InetInterface>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp()) {
					continue;
				}
				boolean hasIp = false;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address) {
						inetList.add(new InetInterface(ni.getName(), address.getHostAddress()));
						hasIp = true;
					}
				}
				if (!hasIp) {
					inetList.add(new InetInterface(ni.getName(), null));
				}
			}
		} catch (SocketException e) {
			logger.error("Cannot list network interfaces", e);
		}
		return inetList;
	}
}
