/*
 * Start reasons that AisRtpExtension maps from the two-bit codes 0 to 3 in order.
 */
package com.dorlatro.protocol.ais.rtp;

public enum AisStartReason {
	OVER_CONTINUES, NORMAL_START, LATE_ENTRY, NOT_START
}
