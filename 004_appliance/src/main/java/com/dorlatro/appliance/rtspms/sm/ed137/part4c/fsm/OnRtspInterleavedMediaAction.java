/*
 * Handles one interleaved RTP packet. It feeds the packet's RTP payload to the IPC stream when one
 * exists. It then routes any media IPC messages the sequencer has ready to the session topic. It
 * never returns a transition, even after logging a failure.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspInterleavedRtpPacket;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.util.LogUtility;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspInterleavedMediaAction extends FsmGenericAction<RtspInterleavedRtpPacket> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspInterleavedMediaAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;

    public OnRtspInterleavedMediaAction(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }

    @Override
    public FsmTransition execute(RtspInterleavedRtpPacket packet) {

        // Without an IPC stream the packet is dropped, but any queued media messages are still
        // routed below.
        if (fsmContext.rtpIpcStream != null) {
            fsmContext.rtpIpcStream.handleRtpPacket(packet.getRtpPacket());
        }

        if (fsmContext.mediaMessageSequencer != null) {
            // Only the messages getNext hands back are routed, in list order. End processing
            // drains the rest and nulls the sequencer, which stops this routing.
            List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getNext();
            for (MediaIpcMessage ipcMsg : ipcMsgList) {
                fsmContext.rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
            }
        }

        return null;
    }

    @Override
    public FsmTransition onThrowable(Throwable t, RtspInterleavedRtpPacket packet) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return null;
    }
}
