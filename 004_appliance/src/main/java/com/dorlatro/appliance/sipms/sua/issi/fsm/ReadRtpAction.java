/*
 * Services the call's RTP pipe: it reads from the pipe, then sends each packet the session manager
 * has queued back out through the same pipe until none remain. It does nothing before a pipe
 * exists and skips sending when no session manager is attached.
 */
package com.dorlatro.appliance.sipms.sua.issi.fsm;

import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ReadRtpAction extends FsmBasicAction {
    private static Logger logger = LoggerFactory.getLogger(ReadRtpAction.class);

    private IssiRecordingServiceUAFsmContext fsmContext;

    public ReadRtpAction(IssiRecordingServiceUAFsmContext fsmContext) {
        this.fsmContext = fsmContext;
    }

    public void execute() {
        if (this.fsmContext.rtpPacketPipe == null) {
            return;
        }

        // A read error is only logged; pending packets are still sent afterwards.
        try {
            this.fsmContext.rtpPacketPipe.read();
        } catch (IOException e) {
            LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to read from RTP service on port "
                    + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
        }

        if (this.fsmContext.sessionManager == null) {
            return;
        }

        // Loops until pendingRtpPacket returns null; a send failure is logged and the loop goes on
        // to the next packet.
        while (true) {
            RtpPacket rtpPacket = this.fsmContext.sessionManager.pendingRtpPacket();
            if (rtpPacket == null) {
                return;
            }

            try {
                this.fsmContext.rtpPacketPipe.send(rtpPacket);
            } catch (IOException e) {
                LogUtility.error(logger, this.fsmContext.sipCallId, "Failed to send to RTP service on port "
                        + this.fsmContext.rtpPacketPipe.getLocalSocketAddress().getPort(), e);
            }
        }
    }

    /**
     * Logs only and returns no transition.
     */
    public FsmTransition onThrowable(Throwable t) {
        LogUtility.error(logger, this.fsmContext.sipCallId, "Unexpected", t);
        return null;
    }
}
