/*
 * Payload kinds that AisRtpExtension maps from data-type codes 0, 1 and 2.
 */
package com.dorlatro.protocol.ais.rtp;

public enum AisDataType {
	NORMAL_RTP, VOICE_LC_HEADER, TERMINATOR_WITH_LC
}
