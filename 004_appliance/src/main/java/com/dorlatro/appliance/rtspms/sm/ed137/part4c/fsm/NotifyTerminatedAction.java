/*
 * Publishes a whole session of zero length when a session ends before any media is recorded. It
 * opens a sequence and a route for the session, and sends an ANNOUNCEMENT built from the current
 * metadata. It then sets the end to the start, with zero durations and the chosen reason, and
 * sends an END. Last it closes the route and ends the sequence. The end reason defaults to
 * TERMINATED unless setEndReason is called before execute.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.util.LogUtility;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class NotifyTerminatedAction extends FsmBasicAction {

    private static Logger logger = LoggerFactory.getLogger(NotifyTerminatedAction.class);

    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspRecordingSessionContext rsContext;
    private SessionEndReason endReason;

    public NotifyTerminatedAction(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
        this.fsmContext = fsmContext;
        this.rsContext = fsmContext.rsContext;
        this.endReason = SessionEndReason.TERMINATED;
    }

    public void setEndReason(SessionEndReason endReason) {
        this.endReason = endReason;
    }

    public void execute() {
        // The sequence must start before getNextSeqNo is used, and it is ended on every path that
        // leaves after this point normally.
        rsContext.sessionTopicSeqNoGenerator.startSequence(fsmContext.sessionId);

        SessionIpcMessage ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
        ipcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
        ipcMsg.sessionId = fsmContext.sessionId;
        ipcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();

        try {
            ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
        }
        catch (JAXBException e) {
            LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
            rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
            return;
        }

        // The route is opened only once a payload exists, and always before the first message is
        // routed on it.
        rsContext.sessionTopicSender.openRoute(fsmContext.sessionId);
        rsContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

        // End equals start and duration is 0, so the session is reported with no length.
        fsmContext.sessionMetaData.setEndDateTime(fsmContext.sessionMetaData.getStartDateTime());
        fsmContext.sessionMetaData.setDuration(0L);
        fsmContext.sessionMetaData.setEndReason(endReason);

        for (Participant p : fsmContext.sessionMetaData.getParticipants()) {
            if (p.getLeaveDateTime() != null) continue;
            // Participants still present leave at their join time, so their duration is also 0.
            p.setLeaveDateTime(p.getJoinDate());
            p.setDuration(0L);
        }

        SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
        sessionIpcMsg.messageType = SessionIpcMessageType.END;
        sessionIpcMsg.sequenceNumber = rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
        sessionIpcMsg.sessionId = fsmContext.sessionId;
        sessionIpcMsg.timeStamp = fsmContext.sessionMetaData.getStartDateTime().getTime();

        try {
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
        }
        catch (JAXBException e) {
            LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
        }

        // Both messages are routed before closeRoute and endSequence; the order matters because
        // each message needs the open route and the live sequence.
        rsContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);
        rsContext.sessionTopicSender.closeRoute(fsmContext.sessionId);
        rsContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);
    }

    public FsmTransition onThrowable(Throwable t) {
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        return null;
    }
}
