package com.dorlatro.protocol.rtp;

/**
 * A tone event (RFC 2833, 4.3): modulation (9 bits), the T bit (modulation
 * frequency divided by 3), volume (6 bits), duration (16 bits), then one
 * 16-bit word per frequency (4 reserved bits, 12 bits in Hz).
 */
public class RtpToneEvent {
}
