package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmActivity;
import com.dorlatro.fsm.FsmEvent;

import io.netty.handler.codec.http.FullHttpResponse;

import java.nio.channels.ClosedChannelException;

/**
 * Acquire an RTP stream from the RTP stream factory after sending the RTSP response.
 *
 *
 */
class RtpConnectActivity extends FsmActivity<Void> {

    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspRecordingSessionContext rsContext;
    private FullHttpResponse httpResponse;

    /**
     * Initialize internal state.
     *
     * @param aContext
     * @param httpResponse
     */
    public RtpConnectActivity(RtspED137Part4BRecordingSessionFsmContext aContext, FullHttpResponse httpResponse) {
        fsmContext = aContext;
        rsContext = aContext.rsContext;
        this.httpResponse = httpResponse;
    }

    /**
     * Send the RTSP response to the SUT.
     */
    protected void onScheduled() {
        // The response goes out here; the stream is acquired separately in execute.
        rsContext.rtspSessionHelper.send(httpResponse);
    }

    /**
     * Acquire the RTP stream and signal the state machine that it is ready.
     *
     * @return always null
     */
    @Override
    protected Void execute() throws Exception {
        try {
            // The stream is stored before the event is raised, so handlers of that event find
            // rtpAvpStream set.
            fsmContext.rtpAvpStream = fsmContext.rtpAvpStreamFactory.getRtpAvpStream();
            ((RtspED137Part4BRecordingSessionFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1035));
        }
        catch (ClosedChannelException ignored) {
            // Channel closed before the stream was acquired; nothing to do.
        }
        // After a closed channel no event is raised, so the state machine gets neither the success
        // nor the error event.
        return null;
    }

    /**
     * Report a throwable raised while acquiring the RTP stream.
     */
    protected void onThrowable(Throwable t) {
        ((RtspED137Part4BRecordingSessionFsm) fsmContext.getFsm()).processEvent(new FsmEvent(1034, t));
    }
}
