package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.util.LogUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Release RTP ports and channel upon recording session exit.
 *
 */
class ReleaseRtpPortsAction extends FsmBasicAction {

    private static Logger logger = LoggerFactory.getLogger(ReleaseRtpPortsAction.class);

    private RtspED137Part4BRecordingSessionFsmContext fsmContext;
    private RtspRecordingSessionContext rsContext;

    /**
     * Initialize internal state.
     *
     * @param aContext
     */
    public ReleaseRtpPortsAction(RtspED137Part4BRecordingSessionFsmContext aContext) {
        fsmContext = aContext;
        rsContext = aContext.rsContext;
    }

    /**
     * Release RTP ports and channel upon recording session exit.
     */
    public void execute() {

        // Release the RTP ports held by the stream factory.
        if (fsmContext.rtpAvpStreamFactory != null) {
            // Ports are released before the references are cleared; the cleared fields make a
            // repeat call a no-op and make ReadRtpAction skip reads.
            rsContext.sdpHelper.releaseRtpPorts(fsmContext.rtpAvpStreamFactory);
            fsmContext.rtpAvpStreamFactory = null;
            fsmContext.rtpAvpStream = null;
        }

        // Return the interleaved RTP channel to the allocator.
        if (fsmContext.rtpIpcStream != null) {
            // The channel ID must be handed back before it is reset to -1 below.
            rsContext.rtspInterleavedChannelAllocator.put(fsmContext.rtpChannelId);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId, "Released interleaved RTP channel " + fsmContext.rtpChannelId);
            }
            fsmContext.rtpIpcStream = null;
            // -1 marks that no channel is held; the guard above tests rtpIpcStream, not this
            // value.
            fsmContext.rtpChannelId = -1;
        }
    }

    /**
     * Intercept unexpected exceptions.
     */
    public FsmTransition onThrowable(Throwable t) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return null;
    }
}
