/*
 * Puts the recording-session interface in front of a state machine built per session. Each RTSP
 * request, interleaved packet, RTP tick, exception or end request becomes an FsmEvent with a
 * numeric code and an optional payload, and the machine handles it synchronously. Request handlers
 * then read back the response that handling left behind. All session state, including the session
 * id and helper, is held by the machine, so this class keeps no state of its own besides it.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c;

import com.dorlatro.appliance.rtspms.sm.RtspInterleavedRtpPacket;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSession;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm.RtspED137Part4CRecordingSessionFsm;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

public class RtspED137Part4CRecordingSession implements RtspRecordingSession {

    /**
     * Created once per session in the constructor and never replaced, so every call below goes to
     * the same machine.
     */
    private RtspED137Part4CRecordingSessionFsm fsm;

    public RtspED137Part4CRecordingSession(String sessionId, RtspRecordingSessionContext rsContext) {
        fsm = new RtspED137Part4CRecordingSessionFsm(rsContext, sessionId);
        // Fires event code 1 immediately, so the machine has already handled it before the first
        // request reaches any handler.
        fsm.processEvent(new FsmEvent(1));
    }

    @Override
    public String getSessionId() {
        return fsm.getSessionId();
    }

    @Override
    public void setSessionId(String sessionId) {
        fsm.setSessionId(sessionId);
    }

    @Override
    public void setSessionHelper(RtspServerSessionHelper sessionHelper) {
        fsm.setSessionHelper(sessionHelper);
    }

    @Override
    public FullHttpResponse processAnnounce(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1026, httpRequest));
        // The response is read only after processEvent returns, so it is the one set while
        // handling this request; reading it earlier would return whatever an earlier event left.
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processSetup(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1027, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processRecord(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1028, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processPause(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1029, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processTeardown(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1030, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processSetParameter(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1031, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public FullHttpResponse processGetParameter(FullHttpRequest httpRequest) {
        fsm.processEvent(new FsmEvent(1032, httpRequest));
        return fsm.getRtspResponse();
    }

    @Override
    public void processInterleaved(RtspInterleavedRtpPacket rtspRtpPacket) {
        // Media packets produce no RTSP reply, so nothing is read back after the event.
        fsm.processEvent(new FsmEvent(1033, rtspRtpPacket));
    }

    @Override
    public void processRtp() {
        fsm.processEvent(new FsmEvent(1036));
    }

    @Override
    public void processException(Throwable t) {
        // The throwable travels as the event payload, so the action that handles the event can log
        // it.
        fsm.processEvent(new FsmEvent(1034, t));
    }

    @Override
    public boolean isUsingInterleaved(int channelId) {
        return fsm.isUsingInterleaved(channelId);
    }

    @Override
    public boolean isIdle() {
        return fsm.isIdle();
    }

    @Override
    public boolean isProcessingComplete() {
        return fsm.isProcessingComplete();
    }

    @Override
    public void endSession(boolean isTerminated) {
        // The terminated flag is passed as the event payload and is not interpreted here.
        fsm.processEvent(new FsmEvent(1025, isTerminated));
    }
}
