/*
 * Plain holder of the pipes, session manager and event payload types that RtpSapReader reads from
 * its context.
 */
package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;

import java.util.List;

public class RtpSapReaderContext {
    public List<RtpPacketPipe> rtpPacketPipeList;
    public RtpSessionManager rtpSessionManager;
    public int rtpEventsPt;
    public int rtpNamedEventPt;
    public int rtpToneEventPt;
}
