package com.dorlatro.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Network Utility Class.
 */
public class NetUtility {
	/**
	 * Test method to determine if a specific IP Address is assigned to the local
	 * host computer.
	 *
	 * @param sIpAddress The string representation of the machine IP Address being tested.
	 * @return Status of test: true if address is used by this computer; otherwise, false.
	 */
	public static boolean isMyIpAddress(String sIpAddress) {
		try {
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			while (niList.hasMoreElements()) {
				NetworkInterface ni = niList.nextElement();
				if ((ni.isVirtual()) || (ni.isLoopback()) || (ni.isPointToPoint()))
					continue;
				Enumeration<InetAddress> iaList = ni.getInetAddresses();
				while (iaList.hasMoreElements()) {
					InetAddress ia = iaList.nextElement();
					// Exact string comparison: the address must be written the way getHostAddress
					// prints it, so leading zeros or another IPv6 notation never match.
					if (0 == sIpAddress.compareTo(ia.getHostAddress()))
						return true;
				}
			}
		} catch (SocketException e) {
		}
		// A SocketException while listing interfaces also lands here and reports false.
		return false;
	}

	/**
	 * Test method to determine if a specific network interface is assigned to the local
	 * host computer.
	 *
	 * @param sNetworkInterface The string representation of the network interface
	 * @return Status of test: true if this computer has a network interface by this name;
	 * otherwise, false.
	 */
	public static boolean isMyNetworkInterface(String sNetworkInterface) {
		try {
			Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
			while (niList.hasMoreElements()) {
				NetworkInterface ni = niList.nextElement();
				if ((ni.isVirtual()) || (ni.isLoopback()) || (ni.isPointToPoint()))
					continue;
				// Case-sensitive exact match; names of the skipped interfaces above never match.
				if (0 == sNetworkInterface.compareTo(ni.getName()))
					return true;
			}
		} catch (SocketException e) {
		}
		return false;
	}

	/**
	 * Method to provide a human-readable hex/octet string representation of the MAC address.
	 *
	 * @param mac The MAC address as an array of integer bytes.
	 * @return The MAC address as a hex/octet string.
	 */
	public static String getMacString(byte[] mac) {
		if ((null == mac) || (mac.length <= 0))
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mac.length; i++) {
			// Negative bytes print as unsigned two-digit hex, and every octet but the last gets a
			// colon: {0x00, 0x1A, (byte)0xFF} gives "00:1A:FF".
			sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? ":" : ""));
		}
		return sb.toString();
	}

	/**
	 * Method to provide a human-readable dotted-decimal string representation of an
	 * IPv4 Internet address.
	 *
	 * @param ipa Internet address in 32-bit integer format.
	 * @return Dotted-decimal string representation of the Internet address.
	 */
	public static String getIpString(int ipa) {
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString((ipa >> 24) & 0xff));
		sb.append(".");
		sb.append(Integer.toString((ipa >> 16) & 0xff));
		sb.append(".");
		sb.append(Integer.toString((ipa >> 8) & 0xff));
		sb.append(".");
		sb.append(Integer.toString(ipa & 0xff));
		return sb.toString();
	}

	/**
	 * Method to retrieve the host name of the local computer. An OS specific
	 * environment variable is used.
	 *
	 * @return Host name of the local machine, or null if it cannot be determined.
	 */
	public static String getHostname() {
		String hn = null;
		// Lower-cased so the checks ignore case; any other OS, or an unset variable, leaves null.
		String os = System.getProperty("os.name").toLowerCase();
		if (os.contains("win")) {
			hn = System.getenv("COMPUTERNAME");
		} else if (os.contains("nix") || os.contains("nux") || os.contains("mac os x")) {
			hn = System.getenv("HOSTNAME");
		}
		return hn;
	}

	/**
	 * Method to determine Ports RegEx Pattern Query.
	 *
	 * @param portRegex Port string RegEx Pattern.
	 * @return List object of all ports that match the regular expression pattern.
	 * @throws PatternSyntaxException if an invalid regular expression was specified for the port.
	 */
	public static List<Integer> getPortList(String portRegex) throws PatternSyntaxException {
		// Generate a list of all ports that match the RegEx Pattern.
		List<Integer> portsList = new ArrayList<Integer>();
		for (int portIdx = 1; portIdx <= 65535; portIdx++) {
			Integer port = Integer.valueOf(portIdx);
			// The pattern must match the whole decimal string, so "80|443" gives [80, 443].
			// Results are ascending and never include port 0.
			if (port.toString().matches(portRegex))
				portsList.add(port);
		}
		return portsList;
	}
}
