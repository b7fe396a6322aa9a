/*
 * Holds the mutable state shared by one ED-137 part 4C recording session state machine and its
 * action utility: identifiers, session metadata, cached CRDs and participant values, pause state,
 * the pending RTSP response, RTP stream and channel objects, media IPC sequencing, timer, executor
 * and the RTP connect future. All fields are public and unsynchronized. The constructor only
 * passes the machine to the superclass, so every field starts as null, zero or false until
 * assigned.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sdp.RtspRtpAvpStreamFactory;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmActivityExecutor;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Future;

class RtspED137Part4CRecordingSessionFsmContext extends FsmContext<RtspED137Part4CRecordingSessionFsm> {
    public RtspRecordingSessionContext rsContext;
    public String sessionId;
    public String groupId;
    public int sessionInstance;
    public SessionMetaData sessionMetaData;

    /**
     * Must hold at least one record before the no-argument createSessionMetaData runs; only its
     * values are read there.
     */
    public Map<String, ED137Part4CCallRecordData> crdCache;
    /**
     * The metadata builder sets the value 1 for each calling and called participant string.
     */
    public Map<String, Integer> participantCache;

    public boolean isPaused;
    public long pauseTime;
    public FullHttpResponse rtspResponse;
    public RtspRtpAvpStreamFactory rtpAvpStreamFactory;
    public RtpAvpStream rtpAvpStream;
    public RtpAudioIpcStream rtpIpcStream;
    public int rtpChannelId;

    public Vector<MediaIpcMessageProvider> mediaMessageProviderList;
    public MediaIpcMessageSequencer mediaMessageSequencer;

    public FsmTimer fsmTimer;
    public FsmActivityExecutor fsmActivityExecutor;

    public Future<?> rtpConnectFuture;

    /**
     * rsContext must be assigned before the action utility is constructed, because its constructor
     * reads rsContext immediately.
     */
    public RtspED137Part4CRecordingSessionFsmContext(RtspED137Part4CRecordingSessionFsm fsm) {
        super(fsm);
    }
}
