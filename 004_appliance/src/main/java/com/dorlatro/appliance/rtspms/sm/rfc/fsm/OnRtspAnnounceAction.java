/*
 * Handles an ANNOUNCE request: it creates the session metadata and an OK response and stores both
 * in the shared FSM context. The start time comes from the request's Date header when that parses,
 * otherwise from the current clock. The remote peer of the RTSP connection becomes the single,
 * originating participant. Any exception while doing this gives a 500 response and the fail
 * transition instead of pass.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspAnnounceAction extends FsmPassFailAction<FullHttpRequest> 
{
   // ========================================================================
   
   // Logger
   private static Logger logger = LoggerFactory.getLogger(OnRtspAnnounceAction.class);
   
   // ========================================================================
   
   private RtspRfcRecordingSessionFsmContext fsmContext;
   
   private RtspRecordingSessionContext rsContext;
   
   // ========================================================================
   
   private SessionMetaData getSessionMetaData(HttpHeaders httpHeaders)
   {
      // Current time is the default and stays when the header is absent or cannot be parsed; a
      // parse failure is only logged.
      Date startDateTime = new Date();
      
      String d = httpHeaders.get(RtspHeaderNames.DATE);
      
      if(d != null )
      {
         SimpleDateFormat sdf = DateUtility.getSdfRFC5322();
         try 
         {
            startDateTime = sdf.parse(d);
         } 
         catch (ParseException e) 
         {
            LogUtility.error(logger,fsmContext.sessionId,"Cannot parse Date header",e);
         }
      }
      
      SessionMetaData smd = new SessionMetaData();
      
      smd.setSessionId(fsmContext.sessionId);
      smd.setStartDateTime(startDateTime);
      // Fixed flags: unicast true and the others false, whatever the request contains.
      smd.setUnicast(Boolean.TRUE);
      smd.setMulticast(Boolean.FALSE);
      smd.setBroadcast(Boolean.FALSE);
      smd.setEmergency(Boolean.FALSE);
      
      // Address and display name are both the remote host string and port joined by a colon. A
      // null remote address would throw here, which ends in onThrowable.
      InetSocketAddress isa = rsContext.rtspSessionHelper.getRemoteAddress();
      
      Participant p = new Participant();
      // The join time is the session start time, so the participant and the session start
      // together.
      p.setJoinDateTime(startDateTime);
      p.setAddress(isa.getHostString() + ":" + isa.getPort());
      p.setDisplayName(isa.getHostString() + ":" + isa.getPort());
      p.setOriginator(Boolean.TRUE);
      p.setAsserted(Boolean.FALSE);
      
      List<Participant> participants = new ArrayList<Participant>();
      participants.add(p);
      smd.setParticipants(participants);
      
      return smd;
   }

   public OnRtspAnnounceAction(
         RtspRfcRecordingSessionFsmContext fsmContext,
         FsmTransition                     passTransition,
         FsmTransition                     failTransition
      )
   {
      super(passTransition,failTransition);
      
      this.fsmContext = fsmContext;
      // rsContext is read once here from the FSM context and kept for the life of the action.
      this.rsContext = this.fsmContext.rsContext;
   }


   /**
    * Only delegates to the base class.
    */
   @Override
   protected FsmTransition fail(FullHttpRequest httpRequest) 
   {
      return super.fail(httpRequest);
   }


   @Override
   public FsmTransition execute(FullHttpRequest httpRequest) 
   {
      HttpHeaders httpHeaders = httpRequest.headers();     
      
      // Replaces any metadata already in the context; the end and terminate actions later read and
      // change this object.
      fsmContext.sessionMetaData = getSessionMetaData(httpHeaders);
      
      // OK response with the helper's trailing headers, left in the context rather than returned.
      fsmContext.rtspResponse = RtspUtility.getResponse(
            httpRequest,
            RtspResponseStatuses.OK,
            rsContext.rtspSessionHelper.getTrailingHeaders());
      
      return pass(httpRequest);
   }

   /**
    * Logs the error, stores a 500 response in the context and takes the fail transition.
    */
   @Override
   public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) 
   {
      LogUtility.error(logger,fsmContext.sessionId,"Unexpected",t);
      
      fsmContext.rtspResponse = RtspUtility.getResponse(
            httpRequest,
            RtspResponseStatuses.INTERNAL_SERVER_ERROR,
            rsContext.rtspSessionHelper.getTrailingHeaders());
      
      return fail(httpRequest);
   }

}
