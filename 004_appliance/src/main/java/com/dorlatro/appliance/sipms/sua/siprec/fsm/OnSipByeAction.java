/*
 * Handles a SIP BYE that ends the recording session. It takes the stop time from the Date header
 * and merges any SIPREC metadata in the body into the shared recording session. It then fills in
 * missing stop and disassociate times. For each communication session it flushes and stops the
 * matching RTP streams, routes any queued media messages and sends an END session message with
 * reason NORMAL. If the streams ran past the signalled stop time, the stop and disassociate times
 * are moved to the latest stream timestamp. All RTP streams are then closed, and a 200 OK is sent
 * before the pass transition is returned.
 */
package com.dorlatro.appliance.sipms.sua.siprec.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.sip.siprec.SiprecException;
import com.dorlatro.protocol.sip.siprec.SiprecOrmUtility;
import com.dorlatro.protocol.sip.siprec.SiprecXmlUtility;
import com.dorlatro.protocol.sip.siprec.orm.SiprecCommsSession;
import com.dorlatro.protocol.sip.siprec.orm.SiprecMediaStream;
import com.dorlatro.protocol.sip.siprec.orm.SiprecParticipant;
import com.dorlatro.protocol.sip.siprec.xml.RecordingSession;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.header.SIPDateHeader;
import gov.nist.javax.sip.message.Content;
import gov.nist.javax.sip.message.MultipartMimeContent;
import gov.nist.javax.sip.message.SIPRequest;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipByeAction extends FsmPassFailAction<RequestEvent> {
  private static Logger logger = LoggerFactory.getLogger(OnSipByeAction.class);

  private SiprecRSServiceUAFsmContext fsmContext;
  private SipServiceUAContext suaContext;
  private SiprecRSServiceUAFsmActionUtility fsmActionUtility;

  public OnSipByeAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility) {
    // Builds the action with null pass and fail transitions.
    this(fsmContext, fsmActionUtility, null, null);
  }

  public OnSipByeAction(SiprecRSServiceUAFsmContext fsmContext, SiprecRSServiceUAFsmActionUtility fsmActionUtility,
      FsmTransition passTransition, FsmTransition failTransition) {
    super(passTransition, failTransition);
    this.fsmContext = fsmContext;
    this.suaContext = this.fsmContext.suaContext;
    this.fsmActionUtility = fsmActionUtility;
  }

  /**
   * Actions for this state.
   */
  @Override
  public FsmTransition execute(RequestEvent event) {
    Request sipRequest = event.getRequest();

    // Get timestamp from Date SIP header
    SIPDateHeader dateHeader = (SIPDateHeader) sipRequest.getHeader(SIPDateHeader.NAME);
    // Uses the Date header's time when it is present; otherwise it uses the moment the BYE is
    // handled.
    if (dateHeader != null && dateHeader.getDate() != null) {
      fsmContext.siprecRs.stopTime = dateHeader.getDate().getTime();
    } else {
      fsmContext.siprecRs.stopTime = new Date();
    }

    // Check if Bye has some content
    ContentLengthHeader contentLengthHeader = (ContentLengthHeader) sipRequest
        .getHeader(ContentLengthHeader.NAME);
    // Only a BYE that has a body is searched for metadata parts.
    if (contentLengthHeader.getContentLength() > 0) {
      // Apply any SIPrec metadata carried in the BYE
      SIPRequest sipRequestExt =  ((SIPRequest)sipRequest);
      MultipartMimeContent multipartContent = null;
      // A body that cannot be parsed as multipart is logged and skipped, so the recording session
      // is left unchanged.
      try {
        multipartContent = sipRequestExt.getMultipartMimeContent();
      } catch (ParseException e) {
        LogUtility.error(logger, fsmContext.siprecRsSessionId,
            "Cannot extract multipart content from BYE", e);
      }
      if (multipartContent != null) {
        Iterator<Content> cItr = multipartContent.getContents();
        while (cItr.hasNext()) {
          Content c = cItr.next(); 
          ContentTypeHeader contentTypeHeader = c.getContentTypeHeader();
          // Only parts whose content subtype is rs-metadata are applied; other parts are ignored.
          if ("rs-metadata".compareTo(contentTypeHeader.getContentSubType()) == 0) {
            // SIPrec metadata
            try {
              RecordingSession xmlRs = SiprecXmlUtility.getRecordingSession(((String)c.getContent()));
              // The context's recording session is replaced by the result of the update, so the
              // loop below sees any sessions or times the BYE metadata added.
              fsmContext.siprecRs = SiprecOrmUtility.updateRecordingSession(fsmContext.siprecRs, xmlRs);
            } catch (SiprecException e) {
              LogUtility.error(logger, fsmContext.siprecRsSessionId,
                  "Invalid SIPrec metadata in BYE", e);
            }
          }
        }
      }
    }
    // Set stop-time if they have not been set and if a session was started
    if (!fsmContext.siprecRs.csList.isEmpty()) {
      for (SiprecCommsSession siprecCs : fsmContext.siprecRs.csList) {
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.siprecRsSessionId, 
              "Ending processing of CS with session_id=" + siprecCs.id + " ...");
        }
        // Fills in only times that are unset; times set earlier, for example from metadata, are
        // kept. It uses the recording session's stop time, which an earlier iteration may already
        // have moved later.
        if (siprecCs.stopTime == null) {
          siprecCs.stopTime = fsmContext.siprecRs.stopTime;
        }
        if (siprecCs.disassociateTime == null) {
          siprecCs.disassociateTime = fsmContext.siprecRs.stopTime;
        }
        for (SiprecParticipant siprecP : siprecCs.pList) {
          if (siprecP.disassociateTime == null) {
            siprecP.disassociateTime = fsmContext.siprecRs.stopTime;
          }
        }
        // Starts from the session stop time and can only be raised, never lowered, by the last
        // timestamps of the matching streams.
        long sessionEndTime = siprecCs.stopTime.getTime();

        if (!siprecCs.msList.isEmpty() && fsmContext.rtpAvpStreamVector != null) {
          // Flushing every matching stream first lets each stop use the same maximum end time.
          // Example: a stop time of 2000 and streams ending at 1800 and 2300 give 2300 for both
          // streams.
          for (SiprecMediaStream siprecMs : siprecCs.msList) {
            for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
              if (rtpAvpStream.getLabel().compareTo(siprecMs.label) != 0) {
                // Wrong RTPAvpStream
                continue;
              }
              rtpAvpStream.flush();
              // Set max wallclock time for streams
              sessionEndTime = (sessionEndTime < rtpAvpStream.getLastTimeStamp()) 
                  ? rtpAvpStream.getLastTimeStamp() : sessionEndTime;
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
              rtpAvpStream.stop(sessionEndTime);
              break;
            }
          }

          // Queued media messages are routed before this session's END message.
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

        // True only when a stream ran past the stop time. Continuing the example, 2300 replaces
        // 2000 as the recording session's stop time and as this session's stop and disassociate
        // times. It also overwrites the disassociate time of every participant, including times
        // set earlier.
        if (sessionEndTime != siprecCs.stopTime.getTime()) {
          LogUtility.warn(logger, fsmContext.siprecRsSessionId, 
              "Adjusting stop-time from " + fsmContext.siprecRs.stopTime.getTime() + " to " + sessionEndTime);
          fsmContext.siprecRs.stopTime = new Date(sessionEndTime);
          siprecCs.stopTime = fsmContext.siprecRs.stopTime;
          siprecCs.disassociateTime = fsmContext.siprecRs.stopTime;
          for (SiprecParticipant siprecP : siprecCs.pList) {
            siprecP.disassociateTime = fsmContext.siprecRs.stopTime;
          }
        }
        SessionMetaData smd = fsmActionUtility.createSessionMetaData(siprecCs);
        // Only the end reason is set on the metadata here; the end time used for the message
        // timestamp comes from createSessionMetaData.
        smd.setEndReason(SessionEndReason.NORMAL);
        SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
        sessionIpcMsg.messageType = SessionIpcMessageType.END;
        sessionIpcMsg.sequenceNumber = suaContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
        sessionIpcMsg.sessionId = smd.getSessionId();
        sessionIpcMsg.timeStamp = smd.getEndDateTime().getTime();
        try {
          // A serialization failure is only logged; the END message is still routed.
          sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
        } catch (JAXBException e) {
          LogUtility.error(logger, fsmContext.siprecRsSessionId, 
              "Cannot create IPC payload", e);
        }
        // The route is closed and the sequence ended after the END message, which needs both.
        suaContext.sessionTopicSender.route(sessionIpcMsg, smd.getSessionId());
        suaContext.sessionTopicSender.closeRoute(smd.getSessionId());
        suaContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, fsmContext.siprecRsSessionId, 
              "Done processing of CS with session_id=" + siprecCs.id);
        }
      }
    }

    // No matter what, CLOSE ALL the RTPAvpStreams
    if (fsmContext.rtpAvpStreamVector != null) {
      // Runs even when there are no communication sessions, and closes every stream in the vector.
      for (RtpAvpStream rtpAvpStream : fsmContext.rtpAvpStreamVector) {
        rtpAvpStream.close();
      }
    }

    // Send a 200 OK back at the end
    ServerTransaction sipServerTxn = suaContext.sipHelper.getServerTransaction(event);
    Response sipResponse = null;
    // The 200 OK carries the context's To tag and headers.
    if (sipServerTxn != null) {
      sipResponse = suaContext.sipHelper.sendResponse(Response.OK, sipServerTxn, 
          fsmContext.sipToTag, fsmContext.sipHeaders);
    }
    // A failure to answer the BYE is only logged; the pass transition is still returned.
    if (sipServerTxn == null || sipResponse == null) {
      LogUtility.error(logger, fsmContext.siprecRsSessionId, 
          "Could not send OK for BYE");
    }

    return pass(event);
  }

  /**
   * Exception processing method. Logs the exception and takes the fail transition.
   */
  @Override
  public FsmTransition onThrowable(Throwable t, RequestEvent event) {
    LogUtility.error(logger, fsmContext.siprecRsSessionId, "Unexpected", t);
    return fail(event);
  }
}
