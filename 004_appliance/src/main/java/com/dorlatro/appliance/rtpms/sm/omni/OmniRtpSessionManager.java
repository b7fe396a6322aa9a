/*
 * Routes RTP packets and named events for many streams to per-stream sessions, starting a session
 * on a stream's first usable packet and tearing it down when it completes, ends or goes quiet.
 * handleRtpPacket dispatches by extension id: extension id 4096 goes to an OmniRtpSession path
 * that reads call-progress info, and other packets go to an AvpRtpSession path. Three maps keyed
 * by stream id hold the live session, digit events that arrived before the session existed, and
 * the last packet timestamp. Each session holds one channel token from the shared allocator from
 * start until onSessionDone returns it. Periodic calls to onPreRtpPacketRead, onPostRtpPacketRead
 * and endQuietSessions reap finished or idle sessions, and the shutdown flag stops new sessions
 * from starting.
 */
package com.dorlatro.appliance.rtpms.sm.omni;

import com.dorlatro.appliance.rtpms.sm.RtpSession;
import com.dorlatro.appliance.rtpms.sm.RtpSessionContext;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManagerContext;
import com.dorlatro.appliance.rtpms.sm.avp.AvpRtpSession;
import com.dorlatro.protocol.omni.OmniException;
import com.dorlatro.protocol.omni.rtp.OmniRtpCallProgressType;
import com.dorlatro.protocol.omni.rtp.OmniRtpElementType;
import com.dorlatro.protocol.omni.rtp.OmniRtpExtension;
import com.dorlatro.protocol.omni.rtp.OmniRtpRadioCallInfo;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.util.LogUtility;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OmniRtpSessionManager implements RtpSessionManager
{
   private static Logger logger = LoggerFactory.getLogger(OmniRtpSessionManager.class);
   /**
    * Supplies the token allocator, topic sender, sequence number generator and vox timeout shared
    * by every session this manager creates.
    */
   private RtpSessionManagerContext smContext;
   
   /**
    * A stream is present only between a successful start and its completion, end or timeout, and
    * every exit path also clears that stream's entries in the other two maps.
    */
   private Map<Long, RtpSession> rtpSessionMap;
   /**
    * Holds digit events queued for a stream that has no session yet; they are replayed into the
    * session after its first packet and then dropped.
    */
   private Map<Long, List<RtpNamedEvent>> rtpEventCacheMap;
   /**
    * endQuietSessions walks this map rather than the session map, so a session without an entry
    * here is never ended for being quiet.
    */
   private Map<Long, Long> rtpPacketTimeStampMap;
   
   /**
    * Once true, startSession refuses every new stream, while sessions already in the map keep
    * running; nothing in this class sets it back to false.
    */
   private boolean shutDown;
   
   /**
    * Returns null when shut down, when no token is free, or when the session finished during its
    * own start; only a non-null result still holds a token, and the caller must store it.
    */
   private RtpSession startSession(long rtpStreamId, RtpPacket rtpPacket)
   {
      if ( shutDown ) return null;
      
      int tokenCnt = smContext.tokenAllocator.acquireToken();
      // A non-positive count means no channel is free, so the packet is dropped and there is no
      // token to give back.
      if ( tokenCnt <= 0 ) 
      {
         LogUtility.warn(logger, rtpPacket.getPacketHeader().getToSocketAddress().toString(), 
            "All channels busy - dumping RTP packet");
         return null;
      }
      
      RtpSessionContext rsContext = new RtpSessionContext();
      
      rsContext.sessionTopicSender = smContext.sessionTopicSender;
      rsContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;
      RtpSession rtpSession = null;
      // Packets carrying the Omnitronics header extension get an Omni session
      if ( rtpPacket.getExtensionId() == 4096 )
      {
         rtpSession = new OmniRtpSession(rsContext);
      }
      else
      {
         rtpSession = new AvpRtpSession(rsContext);
      }
      rtpSession.startSession(rtpStreamId, rtpPacket);
      
      // The session completed during startup, so its token is released now and null keeps it out
      // of the map.
      if( rtpSession.isProcessingComplete() )
      {
         onSessionDone(rtpSession);
         rtpSession = null;
      }
      
      return rtpSession;
   }
   
   /**
    * isTerminated is true only from terminateAllSessions; a call end or failure and a quiet
    * timeout pass false. The caller still has to remove the map entries.
    */
   private void endSession(RtpSession rtpSession, boolean isTerminated)
   {
      rtpSession.endSession(isTerminated);
      onSessionDone(rtpSession);
   }
   
   /**
    * This is the only place a token is returned, so each completion path calls it to balance the
    * acquireToken in startSession.
    */
   private void onSessionDone(RtpSession rtpSession)
   {
      smContext.tokenAllocator.releaseToken();
   }
   
   public OmniRtpSessionManager(RtpSessionManagerContext smContext)
   {
      this.smContext = smContext;
      rtpSessionMap = new Hashtable<Long, RtpSession>();
      rtpEventCacheMap = new Hashtable<Long, List<RtpNamedEvent>>();
      rtpPacketTimeStampMap = new Hashtable<Long, Long>();
      shutDown = false;
   }
   
   /**
    * Gives each session a chance to do work before a read, then releases and forgets those that
    * report completion. Removing through the iterator keeps the fail-fast keySet iteration valid.
    */
   @Override
   public void onPreRtpPacketRead()
   {
      Set<Long> streamIdSet = rtpSessionMap.keySet();
      Iterator<Long> streamIdItr = streamIdSet.iterator();
      while( streamIdItr.hasNext())
      {
         Long streamId = streamIdItr.next();
         RtpSession rtpSession = rtpSessionMap.get(streamId);
         rtpSession.onPreProcessPackets();
         if( rtpSession.isProcessingComplete() )
         {
            onSessionDone(rtpSession);
            streamIdItr.remove();
            rtpEventCacheMap.remove(streamId);
            rtpPacketTimeStampMap.remove(streamId);
         }
      }
   }
   
   /**
    * Mirrors onPreRtpPacketRead for the point after a read, with the same cleanup of completed
    * sessions.
    */
   @Override
   public void onPostRtpPacketRead()
   {
      Set<Long> streamIdSet = rtpSessionMap.keySet();
      Iterator<Long> streamIdItr = streamIdSet.iterator();
      while( streamIdItr.hasNext())
      {
         Long streamId = streamIdItr.next();
         RtpSession rtpSession = rtpSessionMap.get(streamId);
         rtpSession.onPostProcessPackets();
         if( rtpSession.isProcessingComplete() )
         {
            onSessionDone(rtpSession);
            streamIdItr.remove();
            rtpEventCacheMap.remove(streamId);
            rtpPacketTimeStampMap.remove(streamId);
         }
      }
   }

   /**
    * Used when handleRtpPacket gets a null packet: an existing session is driven with a null
    * packet, and no session is ever started here.
    */
   private RtpSession processRtpPacket(long rtpStreamId) 
   {
      Long streamId = rtpStreamId;
      RtpSession rtpSession = rtpSessionMap.get(streamId);
      if( rtpSession == null ) 
      {
         return null;
      }
         
      rtpSession.processPacket(rtpStreamId, null);
      
      return rtpSession;
   }
   
   /**
    * For packets without the 4096 extension, an empty or null payload is ignored and gives null,
    * so it neither starts a session nor refreshes the timestamp. The new session is stored before
    * processing so that handleRtpPacket can find and remove it if it completes.
    */
   private RtpSession processRtpPacket(long rtpStreamId, RtpPacket rtpPacket)
   {
      if(rtpPacket.getPayload() != null && rtpPacket.getPayload().length > 0)
      {
         Long streamId = rtpStreamId;
         RtpSession rtpSession = rtpSessionMap.get(streamId);
         if( rtpSession == null ) 
         {
            rtpSession = startSession(rtpStreamId, rtpPacket);
            if( rtpSession == null ) return null;
            
            rtpSessionMap.put(streamId, rtpSession);
            
            rtpSession.processPacket(rtpStreamId, rtpPacket);
            // Cached events are replayed only into a session that is still running. Otherwise the
            // cache is dropped and handleRtpPacket releases the session.
            if( !rtpSession.isProcessingComplete() ) 
            {
               List<RtpNamedEvent> cachedEventsList = rtpEventCacheMap.get(streamId);
               if(cachedEventsList != null)
               {
                  rtpSession.processEvents(rtpStreamId, cachedEventsList);
                  rtpEventCacheMap.remove(streamId);
               }
               rtpPacketTimeStampMap.put(streamId, 
                  rtpPacket.getPacketHeader().getTimeStamp());
            }
            else
            {
               rtpEventCacheMap.remove(streamId);
            }
         }
         else 
         {
            rtpSession.processPacket(rtpStreamId, rtpPacket);
            rtpPacketTimeStampMap.put(streamId, 
               rtpPacket.getPacketHeader().getTimeStamp());
         }
         
         return rtpSession;
      }
      return null;
   }
   
   /**
    * With no session yet, a RADIO_CALL_INFO packet with call progress SETUP starts one even
    * without payload, and other packets start one only once payload arrives. Example: SETUP with
    * an empty payload starts and stores the session with a timestamp and returns it, so the next
    * voice packet takes the existing-session branch.
    */
   private RtpSession processRtpPacket(long rtpStreamId, RtpPacket rtpPacket,
                                       OmniRtpExtension rtpExtension)
   {
      Long streamId = rtpStreamId;
      RtpSession rtpSession = rtpSessionMap.get(streamId);
      if( rtpSession == null ) 
      {
         try
         {
            if( rtpExtension.getElementType() ==  OmniRtpElementType.RADIO_CALL_INFO)
            {
               OmniRtpRadioCallInfo radioCallInfo = 
                  new OmniRtpRadioCallInfo(rtpPacket.getExtension());
               
               if(radioCallInfo.getCallProgressType() ==  OmniRtpCallProgressType.SETUP) 
               {
                  rtpSession = startSession(rtpStreamId, rtpPacket);
               }
            }
         }
         catch(OmniException e)
         {
            LogUtility.warn(logger, "", "Cannot read Omnitronics RTP extension", e);
            return null;
         }
         
         if(rtpPacket.getPayload() != null && rtpPacket.getPayload().length > 0 )
         {
            if( rtpSession == null ) 
            {
               rtpSession = startSession(rtpStreamId, rtpPacket);
            }
            if( rtpSession == null ) return null;
            
            rtpSession.processPacket(rtpStreamId, rtpPacket);
            if( rtpSession.isProcessingComplete() )
            {
               onSessionDone(rtpSession);
               // The session was never put in the map, so returning null stops handleRtpPacket
               // from releasing the same token again.
               return null;
            }
            
            List<RtpNamedEvent> cachedEventsList = rtpEventCacheMap.get(streamId);
            if(cachedEventsList != null)
            {
               rtpSession.processEvents(rtpStreamId, cachedEventsList);
               rtpEventCacheMap.remove(streamId);
            }
            rtpSessionMap.put(streamId, rtpSession);
            
            rtpPacketTimeStampMap.put(streamId, 
               rtpPacket.getPacketHeader().getTimeStamp());
         }
         else
         {
            // Without payload, only a session started from SETUP is kept. Any other packet leaves
            // rtpSession null and nothing is stored.
            if( rtpSession != null ) 
            {
               rtpSessionMap.put(streamId, rtpSession);
               rtpPacketTimeStampMap.put(streamId, 
                  rtpPacket.getPacketHeader().getTimeStamp());
            }
            return rtpSession;
         }
      }
      else
      {
         try
         {
            switch( rtpExtension.getElementType())
            {
            case RADIO_CALL_INFO:
               OmniRtpRadioCallInfo radioCallInfo = 
                  new OmniRtpRadioCallInfo(rtpPacket.getExtension());
               
               // END or FAILURE closes the session normally and clears all three maps. Returning
               // null stops handleRtpPacket from running its own cleanup a second time.
               if(radioCallInfo.getCallProgressType() ==  OmniRtpCallProgressType.END ||
                  radioCallInfo.getCallProgressType() ==  OmniRtpCallProgressType.FAILURE )
               {
                  endSession(rtpSession, false);
                  rtpSessionMap.remove(streamId);
                  rtpEventCacheMap.remove(streamId);
                  rtpPacketTimeStampMap.remove(streamId);
                  return null;
               }
               // Other call-progress packets without payload leave the session untouched:
               // processPacket is not called and the timestamp is not refreshed.
               if(rtpPacket.getPayload() == null || rtpPacket.getPayload().length <= 0 )
               {
                  return rtpSession;
               }
               break;
               
            default:
               break;
            }
         }
         catch(OmniException e)
         {
            LogUtility.warn(logger, "", "Cannot read Omnitronics RTP extension", e);
            // An unreadable call-info block skips this packet but keeps the session alive.
            return rtpSession;
         }
         
         rtpSession.processPacket(rtpStreamId, rtpPacket);
         
         // Only payload-bearing packets refresh the timestamp, so extension packets of other
         // element types without payload still reach processPacket but do not hold off the quiet
         // timeout.
         if(rtpPacket.getPayload() != null && rtpPacket.getPayload().length > 0 )
         {
            rtpPacketTimeStampMap.put(streamId, 
               rtpPacket.getPacketHeader().getTimeStamp());
         }
      }
      
      return rtpSession;
   }

   @Override
   public void handleRtpPacket(long rtpStreamId, RtpPacket rtpPacket)
   {
      RtpSession rtpSession = null;
      if( rtpPacket == null )
      {
         rtpSession = processRtpPacket(rtpStreamId);
      }
      else if( rtpPacket.getExtensionId() == 4096 )
      {
         // If the extension cannot be parsed the packet is dropped, and rtpSession stays null so
         // no cleanup runs.
         try
         {
            OmniRtpExtension rtpExtension = new OmniRtpExtension(rtpPacket.getExtension());
            rtpSession = processRtpPacket(rtpStreamId, rtpPacket, rtpExtension);
         }
         catch(OmniException e)
         {
            LogUtility.warn(logger, "", "Cannot read Omnitronics RTP extension", e);
         }
      }
      else
      {
         rtpSession = processRtpPacket(rtpStreamId, rtpPacket);
      }
      
      // This is the shared cleanup for sessions that complete while handling this packet. Paths
      // that already cleaned up return null, so they skip it.
      if( rtpSession != null && rtpSession.isProcessingComplete() )
      {
         onSessionDone(rtpSession);
         Long streamId = rtpStreamId;
         rtpSessionMap.remove(streamId);
         rtpEventCacheMap.remove(streamId);
         rtpPacketTimeStampMap.remove(streamId);
      }
   }
   
   @Override
   public void handleRtpNamedEvents(long rtpStreamId, 
                                    List<RtpNamedEvent> rtpEventList)
   {
      // The events are copied first, so filtering out events that are neither DTMF digits nor
      // selcal characters leaves the caller's list unchanged.
      List<RtpNamedEvent> digitEventList = new ArrayList<RtpNamedEvent>();
      digitEventList.addAll(rtpEventList);
      
      Iterator<RtpNamedEvent> delIter = digitEventList.iterator();
      while( delIter.hasNext())
      {
         RtpNamedEvent e = delIter.next();
         
         if( !e.isDtmfDigit() && !e.isSelcalChar())
         {
            delIter.remove();
         }
      }
      if(digitEventList.isEmpty()) return;
      
      Long streamId = rtpStreamId;
      RtpSession rtpSession = rtpSessionMap.get(streamId);
      // Without a session the digits are cached, and later calls for the same stream append to the
      // same list until the first packet replays it.
      if( rtpSession == null )
      {
         List<RtpNamedEvent> cachedEventsList = rtpEventCacheMap.get(streamId);
         if(cachedEventsList == null)
         {
            rtpEventCacheMap.put(streamId, digitEventList);
         }
         else
         {
            cachedEventsList.addAll(digitEventList);
         }
      }
      else
      {
         rtpSession.processEvents(rtpStreamId, digitEventList);
         if( rtpSession.isProcessingComplete() )
         {
            onSessionDone(rtpSession);
            rtpSessionMap.remove(streamId);
            rtpEventCacheMap.remove(streamId);
            rtpPacketTimeStampMap.remove(streamId);
         }
      }
   }

   @Override
   public int getActiveSessionCnt()
   {
      return rtpSessionMap.size();
   }
   
   /**
    * quietTime is currentTimeMillis minus the stored header timestamp. Example: voxTimeout 3000,
    * stored 10000 and now 13500 give 3500, so the session is ended.
    */
   @Override
   public void endQuietSessions()
   {
      if(rtpSessionMap.isEmpty()) return;
      
      long currentTime = System.currentTimeMillis();
      
      Set<Long> streamIdSet = rtpPacketTimeStampMap.keySet();
      
      Iterator<Long> streamIdItr =  streamIdSet.iterator(); 
      while( streamIdItr.hasNext())
      {
         Long streamId = streamIdItr.next();
         long lastTimeStamp = rtpPacketTimeStampMap.get(streamId).longValue();
         long quietTime = currentTime - lastTimeStamp;
         
         if( quietTime >= smContext.voxTimeout)
         {
            RtpSession rtpSession = rtpSessionMap.get(streamId);
            if(logger.isDebugEnabled())
            {
               if( rtpSession instanceof AvpRtpSession )
               {
                  LogUtility.debug(logger, rtpSession.getSessionId(), 
                     "AVP RTP session quiet for " + quietTime + "ms");
               }
               else
               {
                  LogUtility.debug(logger, rtpSession.getSessionId(), 
                     "OMNI RTP session quiet for " + quietTime + "ms");
               }
            }
            endSession(rtpSession, false);
            rtpSessionMap.remove(streamId);
            rtpEventCacheMap.remove(streamId);
            // The entry is removed through the iterator because the loop walks the timestamp map's
            // key set, and the other two maps are cleared explicitly just above.
            streamIdItr.remove();
         }
      }      
   }
   
   /**
    * Only blocks new sessions; existing ones run on until they complete, end or time out.
    */
   @Override
   public void shutdownAllSessions()
   {
      shutDown = true;
   }
   
   /**
    * Each session is ended as terminated inside the loop. The maps are cleared only afterwards so
    * that the keySet being iterated is not changed during the loop.
    */
   @Override
   public void terminateAllSessions()
   {
      shutDown = true;
      
      if( rtpSessionMap.isEmpty()) return;
      
      Set<Long> streamIdSet = rtpSessionMap.keySet();
      for(Long streamId : streamIdSet )
      {
         RtpSession rtpSession = rtpSessionMap.get(streamId);
         
         endSession(rtpSession, true);
      }
      rtpSessionMap.clear();
      rtpEventCacheMap.clear();
      rtpPacketTimeStampMap.clear();
   }
}
