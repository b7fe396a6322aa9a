/*
 * Closes a recording session and publishes its end. First it stops the active media stream and
 * routes any media IPC messages still queued. Then it fixes the end time, end reason and
 * participant leave times in the session metadata. Finally it sends an END message carrying that
 * metadata as XML, closes the session's topic route and ends its sequence numbering. It returns
 * the configured done transition, even when something throws.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmGenericAction<Boolean> {
    
    private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspRecordingSessionContext rsContext;
    private FsmTransition doneTransition;
    private SessionEndReason endReason;

    public EndProcessingAction(RtspED137Part4CRecordingSessionFsmContext fsmContext, FsmTransition doneTransition) {
        // With no reason given, the reason is taken from the terminated flag on first execution.
        this(fsmContext, doneTransition, null);
    }

    public EndProcessingAction(RtspED137Part4CRecordingSessionFsmContext fsmContext, FsmTransition doneTransition, SessionEndReason endReason) {
        this.fsmContext = fsmContext;
        this.rsContext = fsmContext.rsContext;
        this.doneTransition = doneTransition;
        this.endReason = endReason;
    }

    @Override
    public FsmTransition execute(Boolean isTerminated) {
        long streamEndTime = 0L;

        // The RTP/AVP stream is flushed before its last timestamp is read, so buffered media
        // counts toward the end time. Only one stream is stopped: the IPC stream is touched only
        // when no AVP stream exists.
        if (fsmContext.rtpAvpStream != null) {
            fsmContext.rtpAvpStream.flush();
            streamEndTime = fsmContext.rtpAvpStream.getLastTimeStamp();
            fsmContext.rtpAvpStream.stop(streamEndTime);
            fsmContext.rtpAvpStream.close();
        }
        else if (fsmContext.rtpIpcStream != null) {
            streamEndTime = fsmContext.rtpIpcStream.getLastTimeStamp();
            fsmContext.rtpIpcStream.stop(streamEndTime);
        }
        if (fsmContext.mediaMessageSequencer != null) {
            // Everything still held by the sequencer is routed before END, so media messages keep
            // their order ahead of the end message. Nulling the sequencer stops the
            // interleaved-media action from routing any more.
            List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();
            for (MediaIpcMessage ipcMsg : ipcMsgList) {
                rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);
            }
            fsmContext.mediaMessageProviderList.clear();
            fsmContext.mediaMessageSequencer = null;
        }

        // Uses the stream end time when it is positive, otherwise the start time, and never goes
        // below an end time already set. Example: start 1000, stream 0, existing end 1500 gives
        // 1000, which is raised to 1500, so duration is 500.
        long sessionEndTime = (streamEndTime <= 0L) ? fsmContext.sessionMetaData.getStartDateTime().getTime() : streamEndTime;
        if (fsmContext.sessionMetaData.getEndDateTime() != null) {
            if (sessionEndTime < fsmContext.sessionMetaData.getEndDateTime().getTime()) {
                sessionEndTime = fsmContext.sessionMetaData.getEndDateTime().getTime();
            }
        }

        // The field is assigned here, so a later execute on the same instance keeps the first
        // derived reason. The Boolean is unboxed only on this path.
        if (endReason == null) {
            endReason = (isTerminated.booleanValue()) ? SessionEndReason.TERMINATED : SessionEndReason.NORMAL;
        }

        fsmContext.sessionMetaData.setEndDateTime(new Date(sessionEndTime));
        fsmContext.sessionMetaData.setDuration(sessionEndTime - fsmContext.sessionMetaData.getStartDateTime().getTime());
        fsmContext.sessionMetaData.setEndReason(endReason);

        for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
            // Participants that already left keep their own leave time and duration.
            if (p.getLeaveDateTime() != null) continue;
            p.setLeaveDateTime(new Date(sessionEndTime));
            p.setDuration(sessionEndTime - p.getJoinDateTime().getTime());
        }

        SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
        sessionIpcMsg.messageType = SessionIpcMessageType.END;
        sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
        sessionIpcMsg.sessionId = fsmContext.sessionId;
        sessionIpcMsg.timeStamp = sessionEndTime;

        try {
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
        }
        catch (JAXBException e) {
            // If serialisation fails, the payload stays unset but the END message is still routed
            // below.
            LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
        }

        // END must be routed before the route is closed and the sequence ended, since both remove
        // what routing and numbering rely on.
        rsContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);
        rsContext.sessionTopicSender.closeRoute(fsmContext.sessionId);
        rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);

        return doneTransition;
    }

    @Override
    public FsmTransition onThrowable(Throwable t, Boolean isTerminated) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return doneTransition;
    }
}
