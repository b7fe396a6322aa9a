/*
 * Reads RTP from the session's stream and forwards each media message the sequencer releases to
 * the session topic under the current session ID. It does nothing while no stream has been
 * acquired, and errors are only logged.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receive RTP data from the SUT.
 *
 */
class ReadRtpAction extends FsmBasicAction {

    private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

    private RtspED137Part4BRecordingSessionFsmContext fsmContext;

    /**
     * Initialize internal state.
     *
     * @param aContext
     */
    public ReadRtpAction(RtspED137Part4BRecordingSessionFsmContext aContext) {
        fsmContext = aContext;
    }

    /**
     * Receive RTP data from the SUT.
     */
    public void execute() {
        // The stream stays null until RtpConnectActivity acquires it and again after
        // ReleaseRtpPortsAction clears it, so reads are skipped in those states.
        if (fsmContext.rtpAvpStream == null) {
            return;
        }

        fsmContext.rtpAvpStream.read();

        // Without a sequencer, data is still read but nothing is routed from here.
        if (fsmContext.mediaMessageSequencer != null) {
            List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getNext();
            for (MediaIpcMessage ipcMsg : ipcMsgList) {
                // Messages go out in the order of the returned list.
                fsmContext.rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
            }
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
