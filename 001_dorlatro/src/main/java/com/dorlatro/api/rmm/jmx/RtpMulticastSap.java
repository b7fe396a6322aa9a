/*
 * Holds the eight settings of an RTP multicast SAP and converts them to and from one
 * semicolon-separated string. The annotated constructor lets the MXBean framework rebuild an
 * instance from its attributes by name. The string constructor parses fields in index order 0 to
 * 7, and toString writes them back in that same order. So new RtpMulticastSap(s.toString()) equals
 * s when no text field is null or holds a semicolon. Setters are private, so values are fixed once
 * a constructor returns.
 */
package com.dorlatro.api.rmm.jmx;

import java.beans.ConstructorProperties;

public class RtpMulticastSap {

	//
	// Private data
	//

	private static final String SEPARATOR = ";";

	private String ipAddress;
	private String portRegex;
	private String networkInterfaceName;
	private long voxTimeout;
	private int eventsPayloadType;
	private int namedEventPayloadType;
	private int toneEventPayloadType;
	private RtpExtensionType extensionType;

	//
	// Constructors
	//

	@ConstructorProperties({ "ipAddress", "portRegex", "networkInterfaceName", "voxTimeout", "eventsPayloadType",
			"namedEventPayloadType", "toneEventPayloadType", "extensionType" })
	public RtpMulticastSap(String ipAddress, String portRegex, String networkInterfaceName, long voxTimeout,
			int eventsPayloadType, int namedEventPayloadType, int toneEventPayloadType,
			RtpExtensionType extensionType) {
		// No range or null check is made here; whatever the framework or caller passes is stored
		// as given.
		setIpAddress(ipAddress);
		setPortRegex(portRegex);
		setNetworkInterfaceName(networkInterfaceName);
		setVoxTimeout(voxTimeout);
		setEventsPayloadType(eventsPayloadType);
		setNamedEventPayloadType(namedEventPayloadType);
		setToneEventPayloadType(toneEventPayloadType);
		setExtensionType(extensionType);
	}

	public RtpMulticastSap(String csvValue) {
		// Null is tested first so compareTo never receives null; the empty string gets the same
		// error.
		if ((csvValue == null) || (("").compareTo(csvValue) == 0))
			throw new IllegalArgumentException("Specify RTP SAP values as CSV string");

		String[] values = csvValue.split(SEPARATOR);

		// Extra values past the eighth are ignored.
		if (values.length < 8)
			throw new IllegalArgumentException("Invalid CSV value for RTP SAP: " + csvValue);

		setIpAddress(values[0]);

		setPortRegex(values[1]);

		setNetworkInterfaceName(values[2]);

		// Each parse is wrapped so the error names the bad field and quotes the full CSV;
		// parseLong rejects surrounding spaces, so " 100" fails.
		try {
			setVoxTimeout(Long.parseLong(values[3]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid VoX timeout in CSV value for RTP SAP: " + csvValue, e);
		}

		try {
			setEventsPayloadType(Integer.parseInt(values[4]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid events payload in CSV value for RTP SAP: " + csvValue, e);
		}

		try {
			setNamedEventPayloadType(Integer.parseInt(values[5]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid named event payload in CSV value for RTP SAP: " + csvValue, e);
		}

		try {
			setToneEventPayloadType(Integer.parseInt(values[6]));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid tone event payload in CSV value for RTP SAP: " + csvValue, e);
		}

		try {
			// valueOf needs the exact constant name, case included; its IllegalArgumentException
			// is rewrapped with the CSV text.
			setExtensionType(RtpExtensionType.valueOf(values[7]));
		} catch (IllegalArgumentException e) {
			throw new IllegalArgumentException("Invalid extension type in CSV value for RTP SAP: " + csvValue, e);
		}
	}

	//
	// Access
	//

	@Override
	public String toString() {
		// A null text field is written as "null", and the string constructor reads that back as
		// the four-letter text, not as null.
		return ipAddress + SEPARATOR + portRegex + SEPARATOR + networkInterfaceName + SEPARATOR + voxTimeout + SEPARATOR
				+ eventsPayloadType + SEPARATOR + namedEventPayloadType + SEPARATOR + toneEventPayloadType + SEPARATOR
				+ extensionType;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Uses the same eight fields as equals, so equal instances always hash alike; null
		// references add 0.
		result = prime * result + eventsPayloadType;
		result = prime * result + ((extensionType == null) ? 0 : extensionType.hashCode());
		result = prime * result + ((ipAddress == null) ? 0 : ipAddress.hashCode());
		result = prime * result + namedEventPayloadType;
		result = prime * result + ((networkInterfaceName == null) ? 0 : networkInterfaceName.hashCode());
		result = prime * result + ((portRegex == null) ? 0 : portRegex.hashCode());
		result = prime * result + toneEventPayloadType;
		// The long timeout is folded by XOR-ing its high and low halves: 5000 stays 5000, while
		// 0x100000001 becomes 0x100000000 and truncates to int 0.
		result = prime * result + (int) (voxTimeout ^ (voxTimeout >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// getClass instead of instanceof, so an instance of a subclass never equals a plain
		// RtpMulticastSap.
		if (getClass() != obj.getClass())
			return false;
		RtpMulticastSap other = (RtpMulticastSap) obj;
		if (eventsPayloadType != other.eventsPayloadType)
			return false;
		// Enum constants are singletons, so identity comparison is enough and copes with null.
		if (extensionType != other.extensionType)
			return false;
		if (ipAddress == null) {
			if (other.ipAddress != null)
				return false;
		} else if (!ipAddress.equals(other.ipAddress))
			return false;
		if (namedEventPayloadType != other.namedEventPayloadType)
			return false;
		if (networkInterfaceName == null) {
			if (other.networkInterfaceName != null)
				return false;
		} else if (!networkInterfaceName.equals(other.networkInterfaceName))
			return false;
		if (portRegex == null) {
			if (other.portRegex != null)
				return false;
		} else if (!portRegex.equals(other.portRegex))
			return false;
		if (toneEventPayloadType != other.toneEventPayloadType)
			return false;
		if (voxTimeout != other.voxTimeout)
			return false;
		return true;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	private void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPortRegex() {
		return portRegex;
	}

	private void setPortRegex(String portRegex) {
		this.portRegex = portRegex;
	}

	public String getNetworkInterfaceName() {
		return networkInterfaceName;
	}

	private void setNetworkInterfaceName(String networkInterfaceName) {
		this.networkInterfaceName = networkInterfaceName;
	}

	public RtpExtensionType getExtensionType() {
		return extensionType;
	}

	private void setExtensionType(RtpExtensionType extensionType) {
		this.extensionType = extensionType;
	}

	public long getVoxTimeout() {
		return voxTimeout;
	}

	private void setVoxTimeout(long voxTimeout) {
		this.voxTimeout = voxTimeout;
	}

	public int getEventsPayloadType() {
		return eventsPayloadType;
	}

	private void setEventsPayloadType(int payloadType) {
		this.eventsPayloadType = payloadType;
	}

	public int getNamedEventPayloadType() {
		return namedEventPayloadType;
	}

	private void setNamedEventPayloadType(int payloadType) {
		this.namedEventPayloadType = payloadType;
	}

	public int getToneEventPayloadType() {
		return toneEventPayloadType;
	}

	private void setToneEventPayloadType(int payloadType) {
		this.toneEventPayloadType = payloadType;
	}

}
