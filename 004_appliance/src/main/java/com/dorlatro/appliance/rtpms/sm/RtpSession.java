/*
 * Contract for one RTP session: start it from a broker's first packet, feed it packets and named
 * events between pre and post processing hooks, then end it.
 */
package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.util.List;

public interface RtpSession {
    public String getSessionId();

    public void startSession(long rtpBrokerId, RtpPacket rtpPacket);

    public void endSession(boolean immediate);

    public boolean isProcessingComplete();

    public void onPreProcessPackets();

    public void onPostProcessPackets();

    public void processPacket(long rtpBrokerId, RtpPacket rtpPacket);

    public void processEvents(long rtpBrokerId, List<RtpNamedEvent> rtpNamedEvents);
}
