/*
 * Prints the local hardware identifiers that license4j reports, one key=value line each, using the
 * same hid.* keys that the Properties-based methods of ProductLicense read.
 */
package com.dorlatro.license.l4j;

import com.license4j.HardwareID;

/**
 * Simple utility to retrieve local IDs
 */
public class HidDumper {

	public static void main(String[] args) {
		
		final String hidHost 	 = HardwareID.getHardwareIDFromHostName();
		final String hidNetwork  = HardwareID.getHardwareIDFromEthernetAddress();
		final String hidVolume 	 = HardwareID.getHardwareIDFromVolumeSerialNumber();
		final String hidDisk 	 = HardwareID.getHardwareIDFromHDDSerial();
		final String hidVirtual  = HardwareID.getVirtualizationSoftwareName();
		
		// If this output is saved as a properties file it can be passed as hardwareIds. The
		// hid.virtual value is only logged there and never joined into the combined id.
		System.out.println("hid.host=" + hidHost);
		System.out.println("hid.network=" + hidNetwork);
		System.out.println("hid.volume=" + hidVolume);
		System.out.println("hid.disk=" + hidDisk);
		System.out.println("hid.virtual=" + hidVirtual);
	}

}
