/*
 * End reasons that AisRtpExtension maps from end-reason codes 0 to 3 in order.
 */
package com.dorlatro.protocol.ais.rtp;

public enum AisEndReason {
	OVER_CONTINUES, NORMAL_END, FADE, OTHER
}
