package com.dorlatro.appliance.rtpms.sm;

/**
 * Constants for the RTP session manager.
 */
public class RtpSessionConstants {
    /**
     * Stream numbering starts at 1, not 0.
     */
    public static final int START_STREAM_ID = 1;
}
