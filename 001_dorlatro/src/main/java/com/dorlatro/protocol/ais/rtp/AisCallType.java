/*
 * Reads flags from a call-type value: DMR when bit 0x8 is clear, private when bit 0x4 is clear,
 * group otherwise.
 */
package com.dorlatro.protocol.ais.rtp;

public class AisCallType {

	// internal variable
	private int callType;
	
	public AisCallType(int callType) {
		this.callType = callType;
	}

	public boolean isDmrCall() {
		return ((this.callType & 0x8) <= 0 ? true : false);
	}

	public boolean isPrivateCall() {
		return ((this.callType & 0x4) <= 0 ? true : false);
	}
	
	public boolean isGroupCall() {
		return !isPrivateCall();
	}
}
