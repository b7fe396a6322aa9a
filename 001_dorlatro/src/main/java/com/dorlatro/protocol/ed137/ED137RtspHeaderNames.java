/*
 * Holds the WG67-Version header name as a cached Netty AsciiString constant.
 */
package com.dorlatro.protocol.ed137;

import io.netty.util.AsciiString;

/**
 * Defines the WG67_VERSION header.
 *
 */
public class ED137RtspHeaderNames {
    
    public static final AsciiString WG67_VERSION = AsciiString.cached("WG67-Version");
}
