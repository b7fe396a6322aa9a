/*
 * Ends every communication session of the recording session. For each one it flushes the RTP
 * streams whose labels match its media streams, stops them at the latest stream timestamp and
 * routes any queued media messages. It then sends an END session message whose metadata carries
 * the end time, duration and end reason, and closes that session's route and sequence. Afterwards
 * every RTP stream in the shared FSM context is closed and the SIP dialog is ended.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmBasicAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.util.LogUtility;

import java.util.Date;
import java.util.List;

import javax.sip.SipException;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class EndProcessingAction extends FsmBasicAction {
  private static Logger logger = LoggerFactory.getLogger(EndProcessingAction.class);

  private SiprecRSServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;
  private SiprecRSServiceUAFsmActionUtility fsmActionUtility;
  /**
   * End reason written into each session's metadata; TERMINATED unless setEndReason is called
   * before execute.
   */
  private SessionEndReason endReason;

  public EndProcessingAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility) {
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
    this.fsmActionUtility = fsmActionUtility;
    this.endReason = SessionEndReason.TERMINATED;
  }

  public void setEndReason(SessionEndReason endReason) {
    this.endReason = endReason;
  }
  
  /**
   * Actions for this state.
   */
  @Override
  public void execute() {
    if (!fsmContext.siprecRs.csList.isEmpty()) {
      for (SiprecCommsSession siprecCs : fsmContext.siprecRs.csList) {
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.siprecRsSessionId, 
              "Terminating processing of CS with session_id=" + siprecCs.id + " ...");
        }
        
        // Stays 0 when the session has no media streams, there is no stream vector, or no stream
        // label matches; the fallback below then uses the current wall-clock time.
        long streamEndTime = 0;
        // Flush all RTPAvpstreams
        if (!siprecCs.msList.isEmpty() && fsmContext.rtpAvpStreamVector != null) {
          // Every matching stream is flushed before any is stopped, so that each stop can use the
          // maximum last timestamp across the session's streams. Example: matched streams ending
          // at 1000 and 1500 give streamEndTime 1500, and both are stopped at 1500.
          for (SiprecMediaStream siprecMs : siprecCs.msList) {
            for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
              if (rtpAvpStream.getLabel().compareTo(siprecMs.label) != 0) {
                // Wrong RTPAvpStream
                continue;
              }
              rtpAvpStream.flush();
              // Set max wallclock time for streams
              streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp()) 
                  ? rtpAvpStream.getLastTimeStamp() : streamEndTime;
              // Only the first stream in the vector with a matching label is used for each media
              // stream.
              break;
            }
          }

          // Send RTP STOP to all RTPAvpStreams
          for (SiprecMediaStream siprecMs : siprecCs.msList) {
            for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
              if (rtpAvpStream.getLabel().compareTo(siprecMs.label) != 0) {
                // Wrong RTPAvpStream
                continue;
              }
              rtpAvpStream.stop(streamEndTime);
              break;
            }
          }

          // Queued media messages for this session are routed before the END message below, so
          // they precede it on the session topic.
          MediaIpcMessageSequencer msgSequencer = fsmContext.mediaMessageSequencerMap.get(siprecCs.id);
          if (msgSequencer != null) {
            List<MediaIpcMessage> ipcMsgList = msgSequencer.getAll();
            for (MediaIpcMessage ipcMsg: ipcMsgList) {
              fsmContext.suaContext.sessionTopicSender.route(ipcMsg, ipcMsg.sessionId);
            }
            // Remove msgSequencer from map after pulling out any pending messages
            fsmContext.mediaMessageSequencerMap.remove(siprecCs.id);
          }
        }

        if (streamEndTime == 0) {
          streamEndTime = System.currentTimeMillis();
        }

        // Set end time on the session and on participants that have not left yet
        SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
        smd.setEndDateTime(new Date(streamEndTime));
        // Duration in milliseconds from the metadata start time; for example, a start of 1000 and
        // an end of 1500 give 500.
        smd.setDuration(streamEndTime - smd.getStartDateTime().getTime());
        smd.setEndReason(this.endReason);
        if (smd.getParticipants() != null) {
          for (Participant p : smd.getParticipants()) {
            // Participants that already have a leave time keep it; only those still present get
            // the session end time and a duration measured from their join time.
            if (p.getLeaveDateTime() != null) {
              continue;
            }
            p.setLeaveDateTime(new Date(streamEndTime));
            p.setDuration(streamEndTime - p.getJoinDateTime().getTime());
          }
        }
        SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
        sessionIpcMsg.messageType = SessionIpcMessageType.END;
        sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
        sessionIpcMsg.sessionId = smd.getSessionId();
        sessionIpcMsg.timeStamp = streamEndTime;
        try {
          // If serialization fails, the error is only logged and the END message is still routed.
          sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
        } catch (JAXBException e) {
          LogUtility.error(logger, fsmContext.siprecRsSessionId, 
              "Cannot create IPC payload", e);
        }
        // The route is closed and the sequence ended only after the END message has gone out,
        // because that message needs both an open route and the next sequence number.
        suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
        suaContext.sessionTopicSender.closeRoute(smd.getSessionId());
        suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.siprecRsSessionId, 
              "Terminated processing of CS with session_id=" + siprecCs.id);
        }
      }
    }

    // No matter what, CLOSE ALL the RTPAvpStreams
    if (fsmContext.rtpAvpStreamVector != null) {
      // Runs even when there are no communication sessions, and closes every stream in the vector,
      // including streams that matched no media stream.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        rtpAvpStream.close();
      }
    }

    // Close the SIP dialog
    try {
      // A failure to end the dialog is logged and not propagated.
      suaContext.sipHelper.endDialog(fsmContext.sipDialog, fsmContext.sipHeaders);
    } catch (SipException e) {
      LogUtility.error(logger, fsmContext.siprecRsSessionId, 
          "Cannot end SIP dialog", e);
    }
  }
  
  /**
   * Exception processing method. Logs the exception and returns no transition.
   */
  @Override
  public FsmTransition onThrowable(Throwable t) {
    LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
    return null;
  }
}
