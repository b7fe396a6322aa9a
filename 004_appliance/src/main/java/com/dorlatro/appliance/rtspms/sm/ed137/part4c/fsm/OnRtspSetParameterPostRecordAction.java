/*
 * Processes RTSP SET_PARAMETER requests that carry ED-137 Part 4C call record data (CRD) after
 * recording has started, and keeps the session's participant metadata in step with them. execute
 * looks up each CRD by connref in the context's crdCache. A first sighting goes to onNewCrd. Later
 * updates are dispatched on their EOL, hold, ConfRef, SQU or PTT flags. Participants are
 * reference-counted by address in participantCache: a count that appears adds a Participant, and a
 * count that reaches zero stamps that Participant with a leave time. Each metadata change first
 * flushes RTP and routes the queued media messages, then routes a Session UPDATE holding the full
 * metadata XML.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A pass/fail FSM step fed the raw request. A normal run of execute answers OK and takes the pass
 * transition, while any throwable answers 500 and goes through fail, which also ends the session.
 */
class OnRtspSetParameterPostRecordAction extends FsmPassFailAction<FullHttpRequest>
{
   /**
    * Every debug call below is wrapped in isDebugEnabled, so the log strings are only built when
    * debug logging is on.
    */
   private static Logger logger = LoggerFactory.getLogger(OnRtspSetParameterPostRecordAction.class);

   /**
    * Per-session shared state: crdCache (keyed by connref), participantCache (counts keyed by
    * address or conference name), sessionMetaData, the RTP streams and the media message
    * sequencer. All handlers read and change it in place.
    */
   private RtspED137Part4CRecordingSessionFsmContext fsmContext;
   private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
   /**
    * Taken from fsmContext in the constructor. It supplies the session topic sender and the
    * per-session sequence-number generator used for every UPDATE.
    */
   private RtspRecordingSessionContext rsContext;

   /**
    * Increments the counts for the calling and called parties. Each local stays non-null only when
    * its party was not yet counted, and only those parties get a Participant. Example: CRD1 A→B
    * gives A=1 and B=1, adding two participants. CRD2 B→C then gives B=2 (calling nulled) and C=1,
    * so only C is added. No UPDATE is sent when both parties were already counted.
    */
   private void onNewCrd(ED137Part4CCallRecordData ed137Crd)
   {
      // Should always add the subscriber to the participant cache
      // for any CRD
      String calling = fsmActionUtility.getCallCalling(ed137Crd);

      if (null != calling)
      {
         // A null count means the address was never seen in this session, or it was removed after
         // its count fell to zero, so a party who left and returns is added again as a new
         // Participant.
         Integer refCnt = this.fsmContext.participantCache.get(calling);
         if (null == refCnt)
         {
            this.fsmContext.participantCache.put(calling, 1);
            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache participant: " + calling + ", cnt=1");
         }
         else
         {
            Integer oldRefCnt = refCnt;
            refCnt = refCnt + 1;
            this.fsmContext.participantCache.put(calling, refCnt);
            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + calling + ", cnt=" + refCnt);
            // Nulling marks this party as already present in the metadata, so the block below
            // neither adds it again nor sends an UPDATE for it alone.
            calling = null;
         }
      }

      String called = fsmActionUtility.getCallCalled(ed137Crd);

      if (null != called)
      {
         Integer refCnt = this.fsmContext.participantCache.get(called);
         if (null == refCnt)
         {
            this.fsmContext.participantCache.put(called, 1);
            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache participant: " + called + ", cnt=1");
         }
         else
         {
            Integer oldRefCnt = refCnt;
            refCnt = refCnt + 1;
            this.fsmContext.participantCache.put(called, refCnt);
            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + called + ", cnt=" + refCnt);
            called = null;
         }
      }

      // If either calling or called was not null, this
      // is the first occurrence in the session, then log
      // the participant
      if ((null != calling) || (null != called))
      {
         // Flush to ensure that all captured RTP
         // messages up to this point in the recording
         // are included with this Session UPDATE
         long joinTimestamp = 0;

         // The AVP stream is preferred and is flushed before its last timestamp is read, so the
         // join time covers everything captured so far. The IPC stream is only read. With neither
         // stream the timestamp stays 0, which gives a Date at the epoch.
         if (null != this.fsmContext.rtpAvpStream)
         {
            this.fsmContext.rtpAvpStream.flush();
            joinTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
         }
         else if (null != this.fsmContext.rtpIpcStream)
         {
            joinTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
         }

         // These media messages are routed before the UPDATE, so receivers get the media up to the
         // join point ahead of the metadata change.
         List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();

         for (MediaIpcMessage ipcMsg : ipcMsgList)
            this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);

         if (null != calling)
         {
            Participant p = new Participant();
            // The RTP last timestamp is used directly as milliseconds for the Date. The same value
            // is stamped on the UPDATE below, so the join time and the message time agree.
            p.setJoinDateTime(new Date(joinTimestamp));
            p.setAddress(calling);
            p.setDisplayName(calling);
            // Only the calling party is flagged as originator. The called party, and the
            // conference entries in onConfRefCrd, get FALSE.
            p.setOriginator(Boolean.TRUE);
            p.setAsserted(Boolean.FALSE);
            this.fsmContext.sessionMetaData.getParticipants().add(p);
         }

         if (null != called)
         {
            Participant p = new Participant();
            p.setJoinDateTime(new Date(joinTimestamp));
            p.setAddress(called);
            p.setDisplayName(called);
            p.setOriginator(Boolean.FALSE);
            p.setAsserted(Boolean.FALSE);
            this.fsmContext.sessionMetaData.getParticipants().add(p);
         }

         SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
         sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
         // Every UPDATE in this class draws the next number from the per-session generator, so the
         // order of these calls sets the sequence order.
         sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
         sessionIpcMsg.sessionId = this.fsmContext.sessionId;
         sessionIpcMsg.timeStamp = joinTimestamp;

         // Create the IPC message payload (which is Session Meta Data Xml)
         try
         {
            // The payload is the whole session metadata, including every earlier participant and
            // their leave times, not just the change.
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
         }
         catch (JAXBException e)
         {
            // A serialization failure is only logged, and the message is still routed below.
            LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
         }

         this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
      }
   }

   /**
    * HOLD changes neither the counts nor the metadata. It only flushes the AVP stream and forwards
    * the queued media. When only the IPC stream exists, nothing is flushed, but the queued media
    * is still routed.
    */
   private void onHoldCrd(ED137Part4CCallRecordData ed137Crd)
   {
      // On HOLD, just flush
      if (null != this.fsmContext.rtpAvpStream)
         this.fsmContext.rtpAvpStream.flush();
      else if (null != this.fsmContext.rtpIpcStream)
         ;

      List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();

      for (MediaIpcMessage ipcMsg : ipcMsgList)
         this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);
   }

   /**
    * ConfRef must hold three comma-separated tokens. The first is the conference name, and the
    * third decides the action: "ON" joins, anything else leaves. The second token is not read. For
    * example, "Conf1,2,ON" counts a join of Conf1. The flush and media routing happen before the
    * format check, so a malformed ConfRef still forwards media.
    */
   private void onConfRefCrd(ED137Part4CCallRecordData ed137Crd)
   {
      // Flush to ensure that all captured RTP
      // messages up to this point in the recording
      // are included with this Session UPDATE
      long confRefTimestamp = 0;

      if (null != this.fsmContext.rtpAvpStream)
      {
         this.fsmContext.rtpAvpStream.flush();
         confRefTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
      }
      else if (null != this.fsmContext.rtpIpcStream)
      {
         confRefTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
      }

      List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();

      for (MediaIpcMessage ipcMsg : ipcMsgList)
         this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);

      String[] confTokens = ed137Crd.getConfRef().split(",");

      // A token count other than three, such as "Conf1,ON", logs a warning and returns with the
      // caches and metadata untouched.
      if ((null == confTokens) || (confTokens.length != 3))
      {
         LogUtility.warn(logger, this.fsmContext.sessionId, "Bad ConfRef in CRD: " + ed137Crd.getConfRef());
         return;
      }

      String confName = confTokens[0];

      Participant confParticipant = null;

      // The comparison is case-sensitive, so "on" or " ON" is treated as a leave.
      boolean isAddToConf = "ON".equals(confTokens[2]);

      if (isAddToConf)
      {
         // Conference names share participantCache with call party addresses, so a conference
         // named like a party address shares that party's count.
         Integer refCnt = this.fsmContext.participantCache.get(confName);

         // The first join adds the conference as a non-originator Participant and sends its UPDATE
         // right here. A leave sends its UPDATE after the branches instead.
         if (null == refCnt)
         {
            this.fsmContext.participantCache.put(confName, 1);

            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache participant: " + confName + ", cnt=1");

            Participant p = new Participant();
            p.setJoinDateTime(new Date(confRefTimestamp));
            p.setAddress(confName);
            p.setDisplayName(confName);
            p.setOriginator(Boolean.FALSE);
            p.setAsserted(Boolean.FALSE);
            this.fsmContext.sessionMetaData.getParticipants().add(p);

            SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
            sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
            sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
            sessionIpcMsg.sessionId = this.fsmContext.sessionId;
            sessionIpcMsg.timeStamp = confRefTimestamp;

            // Create the IPC message payload (which is Session Meta Data Xml)
            try
            {
               sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
            }
            catch (JAXBException e)
            {
               LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
            }

            this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
         }
         else
         {
            // A repeat join only raises the count. For example, two joins give Conf1=2 with one
            // Participant.
            Integer oldRefCnt = refCnt;
            refCnt = refCnt + 1;
            this.fsmContext.participantCache.put(confName, refCnt);

            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + confName + ", cnt=" + refCnt);

            // Nothing to do - no new participant for recording
         }
      }
      else
      {
         // Remove the participant from the cache
         Integer refCnt = this.fsmContext.participantCache.get(confName);

         // A leave decrements the count. From 2 the count becomes 1 and is stored back with
         // nothing reported. From 1 it becomes 0: the key is removed, and the first matching
         // Participant with no leave time is picked to be closed.
         if (null != refCnt)
         {
            Integer oldRefCnt = refCnt;
            refCnt = refCnt - 1;

            if (refCnt <= 0)
            {
               this.fsmContext.participantCache.remove(confName);

               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache participant: " + confName + ", cnt=" + refCnt);

               // Only open entries match, so a Participant closed by an earlier leave is not
               // stamped again. If none matches, the cache entry is still removed but no UPDATE is
               // sent.
               for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
               {
                  if (confName.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
                  {
                     confParticipant = p;
                     break;
                  }
               }
            }
            else
            {
               this.fsmContext.participantCache.put(confName, refCnt);

               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + confName + ", cnt=" + refCnt);

               // Nothing to do - no participant removed
            }
         }
         else
         {
            // This should not occur
            LogUtility.warn(logger, this.fsmContext.sessionId, "Participant not in cache: " + confName);
         }
      }

      // If a Participant has been removed from the Participants
      // collection (and therefore from further reporting)
      if (null != confParticipant)
      {
         if (null != confParticipant)
         {
            // Duration is in milliseconds: leave minus join. For example, join 1,000 and leave
            // 6,000 give a duration of 5,000.
            confParticipant.setLeaveDateTime(new Date(confRefTimestamp));
            confParticipant.setDuration(confParticipant.getLeaveDateTime().getTime() - confParticipant.getJoinDateTime().getTime());
         }

         // The Participant stays in the metadata list with its leave time set. The UPDATE carries
         // the whole list.
         SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
         sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
         sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
         sessionIpcMsg.sessionId = this.fsmContext.sessionId;
         sessionIpcMsg.timeStamp = confRefTimestamp;

         // Create the IPC message payload (which is Session Meta Data Xml)
         try
         {
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
         }
         catch (JAXBException e)
         {
            LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
         }

         this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
      }
   }

   /**
    * The reverse of onNewCrd: decrements the calling and called counts. A party is closed only
    * when its count reaches zero and an open Participant with its address exists. When neither
    * party is closed, nothing is flushed or routed.
    */
   private void onSquCrd(ED137Part4CCallRecordData ed137Crd)
   {
      Participant callingParticipant = null;

      // Remove the subscriber from participant cache
      String calling = fsmActionUtility.getCallCalling(ed137Crd);
      // A party missing from the cache only logs a warning and adds nothing to be closed.
      if (null != calling)
      {
         Integer refCnt = this.fsmContext.participantCache.get(calling);
         if (null != refCnt)
         {
            Integer oldRefCnt = refCnt;
            refCnt = refCnt - 1;

            // The <= 0 test also catches a stored count of zero or less. For example, 1→0 removes
            // the key, while 3→2 stores 2 back and reports nothing.
            if (refCnt <= 0)
            {
               this.fsmContext.participantCache.remove(calling);
               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache participant: " + calling + ", cnt=" + refCnt);

               // Takes the first Participant with this address that has no leave time yet. An
               // address that rejoined after leaving therefore closes only its newest open entry.
               for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
               {
                  if (calling.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
                  {
                     callingParticipant = p;
                     break;
                  }
               }
            }
            else
            {
               this.fsmContext.participantCache.put(calling, refCnt);
               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + calling + ", cnt=" + refCnt);
            }
         }
         else
         {
            // This should not occur
            LogUtility.warn(logger, this.fsmContext.sessionId, "Participant not in cache: " + calling);
         }
      }

      Participant calledParticipant = null;

      String called = fsmActionUtility.getCallCalled(ed137Crd);
      if (null != called)
      {
         // The same count handling as for the calling party. The called party is closed
         // independently of it.
         Integer refCnt = this.fsmContext.participantCache.get(called);
         if (null != refCnt)
         {
            Integer oldRefCnt = refCnt;
            refCnt = refCnt - 1;
            if (refCnt <= 0)
            {
               this.fsmContext.participantCache.remove(called);
               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache participant: " + called + ", cnt=" + refCnt);

               for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
               {
                  if (called.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
                  {
                     calledParticipant = p;
                     break;
                  }
               }
            }
            else
            {
               this.fsmContext.participantCache.put(called, refCnt);
               if (logger.isDebugEnabled())
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + called + ", cnt=" + refCnt);
            }
         }
         else
         {
            // This should not occur
            LogUtility.warn(logger, this.fsmContext.sessionId, "Participant not in cache: " + called);
         }
      }

      // If a Participant has been removed from the Participants
      // collection (and therefore from further reporting)
      if ((null != callingParticipant) || (null != calledParticipant))
      {
         // Flush to ensure that all captured RTP
         // messages up to this point in the recording
         // are included with this Session UPDATE
         long leaveTimestamp = 0;

         // The leave time is derived as in onNewCrd: the AVP stream is flushed and read, the IPC
         // stream is only read, and otherwise the value is 0.
         if (null != this.fsmContext.rtpAvpStream)
         {
            this.fsmContext.rtpAvpStream.flush();
            leaveTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
         }
         else if (null != this.fsmContext.rtpIpcStream)
         {
            leaveTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
         }

         List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();

         for (MediaIpcMessage ipcMsg : ipcMsgList)
            this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);

         if (null != callingParticipant)
         {
            // Both parties closed by one CRD share the same leave timestamp. Each duration is
            // measured from that party's own join time.
            callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
            callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime() - callingParticipant.getJoinDateTime().getTime());
         }

         if (null != calledParticipant)
         {
            calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
            calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime() - calledParticipant.getJoinDateTime().getTime());
         }

         SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
         sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
         sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
         sessionIpcMsg.sessionId = this.fsmContext.sessionId;
         sessionIpcMsg.timeStamp = leaveTimestamp;

         // Create the IPC message payload (which is Session Meta Data Xml)
         try
         {
            sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
         }
         catch (JAXBException e)
         {
            LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
         }

         this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
      }
   }

   /**
    * PTT goes through exactly the same count and leave handling as SQU.
    */
   private void onPttCrd(ED137Part4CCallRecordData ed137Crd)
   {
      // PTT CRDs are handled the same way as SQU CRDs
      onSquCrd(ed137Crd);
   }

   /**
    * Called only after execute has removed this CRD from crdCache, so the scan sees only the other
    * CRDs still open.
    */
   private void onEolCrd(ED137Part4CCallRecordData ed137Crd)
   {
      // First check to see if any radio or telephone call CRDs
      // remain in the cache. If not, just update the Session
      // Meta Data's end date and duration
      boolean hasCallCrd = false;

      Collection<ED137Part4CCallRecordData> crdSet = this.fsmContext.crdCache.values();

      for (ED137Part4CCallRecordData c : crdSet)
      {
         // A single radio or telephone call CRD still open is enough to take the
         // participant-removal path.
         if (c.isRadioCall() || c.isTelephoneCall())
         {
            hasCallCrd = true;
            break;
         }
      }

      // When no call CRD remains, only the end time and duration are set. The counts are left
      // unchanged and no UPDATE is routed from here.
      if (!hasCallCrd)
      {
         // Easy case - just update Session Meta Data
         this.fsmContext.sessionMetaData.setEndDateTime(ed137Crd.getEolTime());
         // Duration is in milliseconds from the session start. For example, start 10,000 and EOL
         // 70,000 give 60,000. Both getEolTime and getStartDateTime must be non-null here.
         this.fsmContext.sessionMetaData.setDuration(ed137Crd.getEolTime().getTime() - this.fsmContext.sessionMetaData.getStartDateTime().getTime());
      }
      else
      {
         // Remove the participants of this CRD

         Participant callingParticipant = null;

         // Remove the subscriber from participant cache
         String calling = fsmActionUtility.getCallCalling(ed137Crd);
         // From here the handling matches onSquCrd: the calling count is decremented, and the
         // party is closed at zero.
         if (null != calling)
         {
            Integer refCnt = this.fsmContext.participantCache.get(calling);
            if (null != refCnt)
            {
               Integer oldRefCnt = refCnt;
               refCnt = refCnt - 1;

               if (refCnt <= 0)
               {
                  this.fsmContext.participantCache.remove(calling);
                  if (logger.isDebugEnabled())
                     LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache participant: " + calling + ", cnt=" + refCnt);

                  for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
                  {
                     if (calling.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
                     {
                        callingParticipant = p;
                        break;
                     }
                  }
               }
               else
               {
                  this.fsmContext.participantCache.put(calling, refCnt);
                  if (logger.isDebugEnabled())
                     LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + calling + ", cnt=" + refCnt);
               }
            }
            else
            {
               // This should not occur
               LogUtility.warn(logger, this.fsmContext.sessionId, "Participant not in cache: " + calling);
            }
         }

         Participant calledParticipant = null;

         String called = fsmActionUtility.getCallCalled(ed137Crd);
         // The same decrement and close search for the called party.
         if (null != called)
         {
            Integer refCnt = this.fsmContext.participantCache.get(called);
            if (null != refCnt)
            {
               Integer oldRefCnt = refCnt;
               refCnt = refCnt - 1;
               if (refCnt <= 0)
               {
                  this.fsmContext.participantCache.remove(called);
                  if (logger.isDebugEnabled())
                     LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache participant: " + called + ", cnt=" + refCnt);

                  for (Participant p : this.fsmContext.sessionMetaData.getParticipants())
                  {
                     if (called.equals(p.getAddress()) && (null == p.getLeaveDateTime()))
                     {
                        calledParticipant = p;
                        break;
                     }
                  }
               }
               else
               {
                  this.fsmContext.participantCache.put(called, refCnt);
                  if (logger.isDebugEnabled())
                     LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache participant: " + called + ", cnt=" + refCnt);
               }
            }
            else
            {
               // This should not occur
               LogUtility.warn(logger, this.fsmContext.sessionId, "Participant not in cache: " + called);
            }
         }

         // If a Participant has been removed from the Participants
         // collection (and therefore from further reporting)
         if ((null != callingParticipant) || (null != calledParticipant))
         {
            // Flush to ensure that all captured RTP
            // messages up to this point in the recording
            // are included with this Session UPDATE
            long leaveTimestamp = 0;

            // The leave timestamp comes from the RTP streams, not from the CRD's EOL time used in
            // the branch above.
            if (null != this.fsmContext.rtpAvpStream)
            {
               this.fsmContext.rtpAvpStream.flush();
               leaveTimestamp = this.fsmContext.rtpAvpStream.getLastTimeStamp();
            }
            else if (null != this.fsmContext.rtpIpcStream)
            {
               leaveTimestamp = this.fsmContext.rtpIpcStream.getLastTimeStamp();
            }

            List<MediaIpcMessage> ipcMsgList = this.fsmContext.mediaMessageSequencer.getAll();

            for (MediaIpcMessage ipcMsg : ipcMsgList)
               this.rsContext.sessionTopicSender.route(ipcMsg, this.fsmContext.sessionId);

            if (null != callingParticipant)
            {
               callingParticipant.setLeaveDateTime(new Date(leaveTimestamp));
               callingParticipant.setDuration(callingParticipant.getLeaveDateTime().getTime() - callingParticipant.getJoinDateTime().getTime());
            }

            if (null != calledParticipant)
            {
               calledParticipant.setLeaveDateTime(new Date(leaveTimestamp));
               calledParticipant.setDuration(calledParticipant.getLeaveDateTime().getTime() - calledParticipant.getJoinDateTime().getTime());
            }

            // One UPDATE covers whichever of the two parties were closed.
            SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
            sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
            sessionIpcMsg.sequenceNumber = this.rsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.fsmContext.sessionId);
            sessionIpcMsg.sessionId = this.fsmContext.sessionId;
            sessionIpcMsg.timeStamp = leaveTimestamp;

            // Create the IPC message payload (which is Session Meta Data Xml)
            try
            {
               sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.fsmContext.sessionMetaData);
            }
            catch (JAXBException e)
            {
               LogUtility.error(logger, this.fsmContext.sessionId, "Cannot create IPC payload", e);
            }

            this.rsContext.sessionTopicSender.route(sessionIpcMsg, this.fsmContext.sessionId);
         }
      }
   }

   /**
    * rsContext is read from fsmContext here, so fsmContext.rsContext must already be set when this
    * action is built.
    */
   public OnRtspSetParameterPostRecordAction(RtspED137Part4CRecordingSessionFsmContext fsmContext, RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility, FsmTransition passTransition, FsmTransition failTransition)
   {
      super(passTransition, failTransition);
      this.fsmContext = fsmContext;
      this.fsmActionUtility = fsmActionUtility;

      this.rsContext = this.fsmContext.rsContext;
   }

   /**
    * Runs EndProcessingAction with reason INTERNAL_ERROR before returning the fail transition.
    * When reached from onThrowable, the 500 response has already been stored.
    */
   @Override
   protected FsmTransition fail(FullHttpRequest httpRequest)
   {
      // End processing of the session with an internal error
      EndProcessingAction endAction = new EndProcessingAction(this.fsmContext, null, SessionEndReason.INTERNAL_ERROR);
      endAction.execute(true);

      return super.fail(httpRequest);
   }

   /**
    * A request without CRD data skips all handling but is still answered OK and passes.
    */
   @Override
   public FsmTransition execute(FullHttpRequest httpRequest)
   {
      // Get the CRD object from the SET PARAMETER
      CallRecordData crd = this.fsmActionUtility.getCallRecordData(httpRequest);

      if (null != crd)
      {
         // If the CRD has been processed then the CRD object will already
         // be in the this.fsmContext.crdCache
         // If not, then this is a new CRD arrival
         ED137Part4CCallRecordData ed137Crd = this.fsmContext.crdCache.get(crd.getConnref());

         // A cache miss on connref means this is the first sighting of the call.
         if (null == ed137Crd)
         {
            // The XML CRD is wrapped and cached before onNewCrd runs. If it already carries EOL,
            // it is removed again before onEolCrd, so that scan does not count this CRD.
            ed137Crd = new ED137Part4CCallRecordData(crd);

            this.fsmContext.crdCache.put(crd.getConnref(), ed137Crd);

            if (logger.isDebugEnabled())
            {
               LogUtility.debug(logger, this.fsmContext.sessionId, "Add to cache CRD: " + crd.getConnref());
               LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
            }

            // Process the CRD (which is "new")
            onNewCrd(ed137Crd);

            // If the CRD is complete, it can be removed from the cache
            if (ed137Crd.isEol())
            {
               // remove the CRD from the cache
               this.fsmContext.crdCache.remove(crd.getConnref());

               if (logger.isDebugEnabled())
               {
                  LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
                  LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
               }

               // process the completed CRD
               onEolCrd(ed137Crd);
            }
         }
         else
         {
            // Merges the new fields into the cached CRD. The flag checks below read the merged
            // state. Only one handler runs per request, in this order of precedence: EOL, HOLD,
            // ConfRef, SQU, PTT.
            ed137Crd.update(crd);

            if (logger.isDebugEnabled())
               LogUtility.debug(logger, this.fsmContext.sessionId, "Update in cache CRD: " + crd.getConnref());

            if (ed137Crd.isEol())
            {
               // An EOL with voting set is ignored, and the CRD stays in crdCache, where it still
               // counts as an open call for later EOL scans.
               if (!ed137Crd.isVotingSet())
               {
                  // remove the CRD from the cache
                  this.fsmContext.crdCache.remove(crd.getConnref());

                  if (logger.isDebugEnabled())
                  {
                     LogUtility.debug(logger, this.fsmContext.sessionId, "Remove from cache CRD: " + crd.getConnref());
                     LogUtility.debug(logger, this.fsmContext.sessionId, "CRD cache size: " + this.fsmContext.crdCache.size());
                  }

                  // process the completed CRD
                  onEolCrd(ed137Crd);
               }
               else
               {
                  // Ignore
               }
            }
            else if (ed137Crd.isHoldSet())
            {
               onHoldCrd(ed137Crd);
            }
            else if (ed137Crd.isConfRefSet())
            {
               onConfRefCrd(ed137Crd);
            }
            else if (ed137Crd.isSquSet())
            {
               onSquCrd(ed137Crd);
            }
            else if (ed137Crd.isPttSet())
            {
               onPttCrd(ed137Crd);
            }
            else
            {
               // Ignore other updates
            }
         }
      }

      // The response is stored in the context rather than returned. It is OK whether or not a CRD
      // was present or handled.
      this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.OK);

      return pass(httpRequest);
   }

   /**
    * Any throwable from execute is logged with the session id, answered with 500, and routed
    * through fail, which ends the session.
    */
   @Override
   public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest)
   {
      LogUtility.error(logger, this.fsmContext.sessionId, "Unexpected", t);
      this.fsmContext.rtspResponse = this.fsmActionUtility.getResponse(httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);
      return fail(httpRequest);
   }
}
