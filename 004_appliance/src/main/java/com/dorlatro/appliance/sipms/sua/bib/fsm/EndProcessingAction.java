/*
 * Tears down a whole BiB session when processing ends. It flushes all streams and stops them at
 * one shared end time, drains pending media messages to the session topic, and stamps the end
 * time, duration and end reason into the session metadata. It then publishes an END session
 * message, closes the session's route and sequence, and tells each SIP UAS to end. The START and
 * ACTIVE states run it just before moving to FINAL. Media messages and the END message are routed
 * before closeRoute, and the sequence number is taken before endSequence.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmBasicAction;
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
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Action to end recording. Called when the local user
 * ends the SIP session.
 */
class EndProcessingAction extends FsmBasicAction {

	private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);

    private BibServiceUAFsmContext fsmContext;
    private SipServiceUAContext suaContext;
    private BibServiceUAFsmActionUtility fsmActionUtility;

    public EndProcessingAction(BibServiceUAFsmContext fsmContext, BibServiceUAFsmActionUtility fsmActionUtility) {

        this.fsmContext = fsmContext;
        this.suaContext = this.fsmContext.suaContext;
        this.fsmActionUtility = fsmActionUtility;

    }

    @Override
    public void execute() {
        /*
         * All recording streams for all active SIP
         * user agents need to be stopped.
         */
        long streamEndTime = fsmActionUtility.flushRtpAvpStreams();

        // A zero end time means no stream produced a timestamp, so stopping is skipped. Otherwise
        // the streams of every UAS are stopped, including inactive ones, whose null or empty
        // vectors stopRtpAvpStream ignores.
        if (streamEndTime > 0) {

            Set<String> callIdSet = fsmContext.uasMap.keySet();

            for (String callId : callIdSet) {

                BibSipUAS sipUas = fsmContext.uasMap.get(callId);

                Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();

                fsmActionUtility.stopRtpAvpStream(rtpAvpStreamVector, streamEndTime);

            }

        }


        /*
         * Publish all pending media messages
         */
        if (fsmContext.mediaMessageSequencer != null) {

            // Media messages go out before the END message, so the session topic receives them
            // while its route is still open.
            List<MediaIpcMessage> ipcMsgList = fsmContext.mediaMessageSequencer.getAll();

            for (MediaIpcMessage ipcMsg : ipcMsgList) {

                fsmContext.suaContext.sessionTopicSender.route(ipcMsg, fsmContext.sessionId);

            }

        }


        // Falls back to the current time when no stream timestamp exists, so the end time and
        // duration are always set.
        long sessionEndTime = (streamEndTime > 0) ? streamEndTime : System.currentTimeMillis();

        /*
         *  Notify Session service about the session end
         */
        fsmContext.sessionMetaData.setEndDateTime(new Date(sessionEndTime));

        // Duration is the end value minus the start value in the same units as the Date values;
        // for example, a start of 10000 and an end of 70000 give 60000.
        fsmContext.sessionMetaData.setDuration(sessionEndTime - fsmContext.sessionMetaData.getStartDateTime().getTime());

        fsmContext.sessionMetaData.setEndReason(SessionEndReason.TERMINATED);

        for (Participant p : fsmContext.sessionMetaData.getParticipants()) {

            if (p.getLeaveDateTime() != null) {
                /*
                 * This participant has already left the session
                 */
                continue;
            }

            // Each remaining participant leaves at the session end, so its duration is measured
            // from its own join time.
            p.setLeaveDateTime(new Date(sessionEndTime));

            p.setDuration(p.getLeaveDateTime().getTime() - p.getJoinDateTime().getTime());

        }

        SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
        sessionIpcMsg.messageType = SessionIpcMessageType.END;
        // Takes the session's next number before endSequence retires the sequence below.
        sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(fsmContext.sessionId);
        sessionIpcMsg.sessionId = fsmContext.sessionId;
        sessionIpcMsg.timeStamp = sessionEndTime;
        try {
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(fsmContext.sessionMetaData);
        }

        catch (JAXBException e) {
            // On a serialization failure the error is logged, and the END message is still routed
            // without a payload being assigned here.
            LogUtility.error(logger, fsmContext.sessionId, "Cannot create IPC payload", e);
        }

        suaContext.sessionTopicSender.route(sessionIpcMsg, fsmContext.sessionId);
        // Closes the route only after the END message has been routed to it.
        suaContext.sessionTopicSender.closeRoute(fsmContext.sessionId);
        suaContext.sessionTopicSeqNoGenerator.endSequence(fsmContext.sessionId);


        /*
        * Remove all UAS references. Each will complete asynchronously
        * and clean themselves up
        */
        if (logger.isDebugEnabled()) {
        	LogUtility.debug(logger, fsmContext.sessionId, "Ending " + fsmContext.uasMap.size() + " active BiB SIP sessions");
        }

        Set<String> callIdSet = fsmContext.uasMap.keySet();

        for (String callId : callIdSet) {

            BibSipUAS sipUas = fsmContext.uasMap.get(callId);

            sipUas.endProcessing();

        }

        // The map is cleared after the loop rather than during it, so the iteration over keySet
        // above is not disturbed; each UAS is only told to end, and the action does not wait for
        // it.
        fsmContext.uasMap.clear();

    }

    /**
     * Logs the throwable and returns null rather than a transition.
     */
    @Override
    public FsmTransition onThrowable(Throwable t) {

    	LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);

        return null;

    }

}
