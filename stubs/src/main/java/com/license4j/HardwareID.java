/*
 * Stand-in for com.license4j.HardwareID (license4j is not served by any registry).
 * Only the members this project's licence code calls, read from this machine through the JDK.
 */
package com.license4j;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.UUID;

public final class HardwareID {

	private HardwareID() {
	}

	private static String id(final String source) {
		return source == null ? null : UUID.nameUUIDFromBytes(source.getBytes()).toString().toUpperCase();
	}

	public static String getHardwareIDFromHostName() {
		try {
			return id(InetAddress.getLocalHost().getHostName());
		} catch (final Exception e) {
			return null;
		}
	}

	public static String getHardwareIDFromEthernetAddress() {
		try {
			for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				final byte[] mac = ni.getHardwareAddress();
				if (!ni.isLoopback() && mac != null && mac.length > 0) {
					return id(new String(mac, "ISO-8859-1"));
				}
			}
		} catch (final Exception e) {
			// no interface to read
		}
		return null;
	}

	public static String getHardwareIDFromVolumeSerialNumber() {
		try {
			final FileStore store = Files.getFileStore(Paths.get(System.getProperty("user.dir")));
			return id(store.name());
		} catch (final Exception e) {
			return null;
		}
	}

	public static String getHardwareIDFromHDDSerial() {
		try {
			final Path machineId = FileSystems.getDefault().getPath("/etc/machine-id");
			return Files.isReadable(machineId) ? id(new String(Files.readAllBytes(machineId)).trim()) : null;
		} catch (final Exception e) {
			return null;
		}
	}

	public static String getVirtualizationSoftwareName() {
		return null;
	}
}
