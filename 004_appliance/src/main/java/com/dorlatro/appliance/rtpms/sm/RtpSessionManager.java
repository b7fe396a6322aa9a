package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.util.List;

/**
 * Interface for RTP session manager implementations. A RTP session manager is responsible
 * for managing RTP streams and handling RTP packets and events.
 */
public interface RtpSessionManager {
    /**
     * RtpSapReader calls this before reading its pipes, every cycle, even if a read later fails.
     */
    public void onPreRtpPacketRead();

    public void onPostRtpPacketRead();

    /**
     * rtpBrokerId is the packet's SSRC, whether the packet arrives directly or through a broker.
     */
    public void handleRtpPacket(long rtpBrokerId, RtpPacket rtpPacket);

    public void handleRtpNamedEvents(long rtpBrokerId, List<RtpNamedEvent> rtpEventList);

    public int getActiveSessionCnt();

    public void endQuietSessions();

    public void shutdownAllSessions();

    public void terminateAllSessions();

}
