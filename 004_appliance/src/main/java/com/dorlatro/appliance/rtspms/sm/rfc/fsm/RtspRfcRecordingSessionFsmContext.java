/*
 * Holds the mutable data shared between RtspRfcRecordingSessionFsm and its action classes:
 * recording context, session id, pending response, UDP and interleaved RTP streams, pause state
 * and media message providers. The fields are public and have no locking here; the FSM's accessors
 * read them under its requestLock.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.SessionMetaData;

import io.netty.handler.codec.http.FullHttpResponse;

import java.util.Map;
import java.util.Vector;

/**
 * State context class used by the RtspRfcRecordingSessionFsm.
 * 
 *
 */
class RtspRfcRecordingSessionFsmContext extends FsmContext<RtspRfcRecordingSessionFsm> {

    public RtspRecordingSessionContext rsContext;
    public String sessionId;

    public SessionMetaData sessionMetaData;
    
    public FullHttpResponse rtspResponse;
    public Vector<RtpAvpStream> rtpUdpStreamVector;

    /**
     * Keyed by interleaved channel id, the key isUsingInterleaved looks up; the FSM constructor
     * creates it as an empty Hashtable.
     */
    public Map<Integer,RtpAudioIpcStream> rtpIpcStreamMap;
    public int nextIpcStreamId;

    public boolean isPaused;
    public long pauseTime;
    
    public Vector<MediaIpcMessageProvider> mediaMessageProviderList;
    public MediaIpcMessageSequencer mediaMessageSequencer;

    public RtspRfcRecordingSessionFsmContext(RtspRfcRecordingSessionFsm fsm) {
        super(fsm);
    }

}
