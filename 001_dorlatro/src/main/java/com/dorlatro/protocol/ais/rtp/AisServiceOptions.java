/*
 * Decodes a service-options byte: bits 7, 6, 3 and 2 are the emergency, encrypted, broadcast and
 * OVCM flags, and bits 0 and 1 give a priority from 0 to 3. Bits 4 and 5 are not read.
 */
package com.dorlatro.protocol.ais.rtp;

public class AisServiceOptions {

	// internal variable
	private int serviceOptions;

	public AisServiceOptions(int serviceOptions) {
		this.serviceOptions = serviceOptions;
	}

	public boolean isEmergencyCall() {
		return ((this.serviceOptions & 0x80) > 0 ? true : false);
	}

	public boolean isEncryptedCall() {
		return ((this.serviceOptions & 0x40) > 0 ? true : false);
	}

	public boolean isBroadcastCall() {
		return ((this.serviceOptions & 0x08) > 0 ? true : false);
	}

	public boolean isOvcmCall() {
		return ((this.serviceOptions & 0x04) > 0 ? true : false);
	}

	/**
	 * For 0xC1, emergency and encrypted are set, and the priority is 1.
	 */
	public int getPriority() {
		return (this.serviceOptions & 0x3);
	}

}
