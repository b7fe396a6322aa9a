/*
 * Reads RTP packets from a list of pipes and passes them to a session manager, either directly or,
 * while pre-processing is on, through one RtpPacketBroker per SSRC. open() gives each pipe a
 * listener and opens it. Each read() polls every pipe, and the pipe callbacks land in
 * demuxRtpPacket. When pre-processing is on and brokers exist, read() then publishes each broker's
 * output and drops brokers that have been quiet too long. The broker map, keyed by SSRC, is kept
 * between reads, and every read is wrapped in the manager's pre and post read hooks.
 */
package com.dorlatro.appliance.rtpms.sm;

import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.RtpToneEvent;
import com.dorlatro.protocol.rtp.nio.RtpEventListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketBroker;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtpSapReader {
    private static Logger logger = LoggerFactory.getLogger(RtpSapReader.class);
    /**
     * Milliseconds a broker may go without packets before read() removes it from the map.
     */
    private static final long BROKER_LINGER_TIME = 30000;

    private RtpSapReaderContext rsrContext;
    /**
     * Defaults to true. When false, packets go straight to the session manager, and the broker map
     * is neither filled nor swept.
     */
    private boolean preProcessing;
    /**
     * Removed from only by the quiet-time sweep in read(); Hashtable makes each single get, put or
     * remove synchronized.
     */
    private Map<Long, RtpPacketBroker> rtpPacketBrokerMap;

    /**
     * Tied to one pipe by its zero-based position in the pipe list; demuxRtpPacket receives that
     * position but does not use it to route.
     */
    class RtpPipeListener implements RtpPacketListener {
        private int rtpPipeId;

        public RtpPipeListener(int rtpPipeId) {
            this.rtpPipeId = rtpPipeId;
        }

        public void handleRtpPacket(RtpPacket rtpPacket) {
            demuxRtpPacket(rtpPipeId, rtpPacket);
        }
    }

    /**
     * Forwards one SSRC's brokered packets and named events to the session manager, tagged with
     * that SSRC; tone events are dropped.
     */
    class RtpBrokerListener implements RtpPacketListener, RtpEventListener {
        private long rtpBrokerId;

        public RtpBrokerListener(long rtpBrokerId) {
            this.rtpBrokerId = rtpBrokerId;
        }

        public void handleRtpPacket(RtpPacket rtpPacket) {
            RtpSapReader.this.handleRtpPacket(rtpBrokerId, rtpPacket);
        }

        public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList) {
            RtpSapReader.this.handleRtpNamedEvent(rtpBrokerId, rtpEventList);
        }

        public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList) {
        }
    }

    /**
     * Obtain a reasonably unique RTP pipe Id.
     */
    private String getRtpPipeId(RtpPacketPipe rtpPacketPipe) {
        // A multicast datagram pipe is named by group address plus interface name, so two pipes on
        // one group but different interfaces get different ids; this id is used only in log lines.
        if (rtpPacketPipe instanceof RtpPacketDatagramPipe) {
            RtpPacketDatagramPipe p = (RtpPacketDatagramPipe) rtpPacketPipe;
            if (p.isMulticast()) {
                return p.getMulticastSocketAddress().toString() + ":"
                    + p.getMulticastInterface().getName();
            }
        }
        return rtpPacketPipe.getLocalSocketAddress().toString();
    }

    /**
     * Demultiplex RTP streams and broker them into logical streams based upon their SSRC.
     */
    private void demuxRtpPacket(int rtpPipeId, RtpPacket rtpPacket) {
        if (rtpPacket == null) {
            return;
        }
        Long rtpBrokerId = rtpPacket.getSsrcIdentifier();
        // With pre-processing off, the SSRC itself serves as the broker id and nothing is
        // buffered.
        if (!preProcessing) {
            rsrContext.rtpSessionManager.handleRtpPacket(rtpBrokerId, rtpPacket);
            return;
        }
        RtpPacketBroker rtpPacketBroker = rtpPacketBrokerMap.get(rtpBrokerId);
        // The first packet seen for an SSRC creates its broker, with a zero jitter buffer and the
        // context's named-event payload type. The casts pick each subscribe overload, because the
        // one listener takes both packets and events.
        if (rtpPacketBroker == null) {
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, rtpPacket.getPacketHeader().getToSocketAddress().toString(),
                        "New SSRC: " + rtpBrokerId);
            }
            RtpBrokerListener rtpBrokerListener = new RtpBrokerListener(rtpPacket.getSsrcIdentifier());
            rtpPacketBroker = new RtpPacketBroker();
            rtpPacketBroker.setRtpJitterBufferSize(0);
            rtpPacketBroker.setRtpNamedEventPt(rsrContext.rtpNamedEventPt);
            rtpPacketBroker.subscribe((RtpPacketListener) rtpBrokerListener);
            rtpPacketBroker.subscribe((RtpEventListener) rtpBrokerListener);
            rtpPacketBrokerMap.put(rtpBrokerId, rtpPacketBroker);
        }
        // If accept fails, the failure is logged and the broker stays in the map for later
        // packets.
        try {
            rtpPacketBroker.accept(rtpPacket);
        } catch (RtpException e) {
            LogUtility.error(logger, rtpPacket.getPacketHeader().getToSocketAddress().toString(),
                    "Problem buffering RTP packets", e);
        }
    }

    private void handleRtpPacket(long rtpBrokerId, RtpPacket rtpPacket) {
        rsrContext.rtpSessionManager.handleRtpPacket(rtpBrokerId, rtpPacket);
    }

    private void handleRtpNamedEvent(long rtpBrokerId, List<RtpNamedEvent> rtpEventList) {
        rsrContext.rtpSessionManager.handleRtpNamedEvents(rtpBrokerId, rtpEventList);
    }

    public RtpSapReader(RtpSapReaderContext rsrContext) {
        this.rsrContext = rsrContext;
        this.preProcessing = true;
        this.rtpPacketBrokerMap = new Hashtable<Long, RtpPacketBroker>();
    }

    public boolean isPreProcessing() {
        return preProcessing;
    }

    public void setPreProcessing(boolean preProcessing) {
        this.preProcessing = preProcessing;
    }

    public void open() throws IOException {
        // If a pipe fails to open, close() runs over the whole list, including pipes not yet
        // opened, and the exception is then rethrown to the caller.
        int rtpPipeId = 0;
        for (RtpPacketPipe rtpPacketPipe : rsrContext.rtpPacketPipeList) {
            RtpPipeListener rpl = new RtpPipeListener(rtpPipeId);
            rtpPacketPipe.setRtpPacketListener(rpl);
            try {
                rtpPacketPipe.open();
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, getRtpPipeId(rtpPacketPipe), "RTP socket open");
                }
            } catch (IOException e) {
                LogUtility.error(logger, getRtpPipeId(rtpPacketPipe), "Failed to open RTP socket", e);
                close();
                throw e;
            }
            ++rtpPipeId;
        }
    }

    public void close() {
        for (RtpPacketPipe rtpPacketPipe : rsrContext.rtpPacketPipeList) {
            try {
                // The listener is cleared before closing so the pipe delivers no further packets
                // here; a close failure is logged and the loop goes on to the next pipe.
                rtpPacketPipe.setRtpPacketListener(null);
                rtpPacketPipe.close();
                if (logger.isDebugEnabled()) {
                    LogUtility.debug(logger, getRtpPipeId(rtpPacketPipe), "RTP socket closed");
                }
            } catch (IOException e) {
                LogUtility.error(logger, getRtpPipeId(rtpPacketPipe), "Failed to close RTP socket", e);
            }
        }
    }

    public void read() {
        // Order per call: pre hook, read every pipe (a failing pipe is logged and the others are
        // still read), publish and sweep the brokers, then the post hook.
        rsrContext.rtpSessionManager.onPreRtpPacketRead();
        for (RtpPacketPipe rtpPacketPipe : rsrContext.rtpPacketPipeList) {
            try {
                rtpPacketPipe.read();
            } catch (IOException e) {
                LogUtility.error(logger, getRtpPipeId(rtpPacketPipe), "Problem reading RTP packets", e);
            }
        }
        if (preProcessing && !rtpPacketBrokerMap.isEmpty()) {
            Set<Long> rtpBrokerIdSet = rtpPacketBrokerMap.keySet();
            for (Long rtpBrokerId : rtpBrokerIdSet) {
                RtpPacketBroker rtpPacketBroker = rtpPacketBrokerMap.get(rtpBrokerId);
                try {
                    // An RtpException from one broker is swallowed so the remaining brokers are
                    // still published.
                    rtpPacketBroker.publish(false);
                } catch (RtpException e) {
                    // Publish failures are ignored
                }
            }
            long timeNow = System.currentTimeMillis();
            Iterator<Long> rtpBrokerIdItr = rtpBrokerIdSet.iterator();
            while (rtpBrokerIdItr.hasNext()) {
                Long rtpBrokerId = rtpBrokerIdItr.next();
                RtpPacketBroker rtpPacketBroker = rtpPacketBrokerMap.get(rtpBrokerId);
                // Example: last packet at 1,000 ms and now at 31,000 ms gives 30,000 ≥ 30,000, so
                // the broker is removed through the key-set iterator, which also drops the map
                // entry.
                long quietTime = timeNow - rtpPacketBroker.getLastPacketTimeStamp();
                if (quietTime >= BROKER_LINGER_TIME) {
                    if (logger.isDebugEnabled()) {
                        LogUtility.debug(logger, rtpBrokerId.toString(),
                            "RTP packet broker quiet for " + quietTime + "ms");
                    }
                    rtpBrokerIdItr.remove();
                }
            }
            rsrContext.rtpSessionManager.onPostRtpPacketRead();
        } else {
            // The post hook runs here too, so each read ends with it whatever the branch.
            rsrContext.rtpSessionManager.onPostRtpPacketRead();
        }
    }
}
