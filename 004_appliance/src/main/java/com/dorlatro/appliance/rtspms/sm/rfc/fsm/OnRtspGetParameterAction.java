/*
 * Answers GET_PARAMETER requests and leaves the response in the shared context; without an
 * exception it always takes the pass transition. An empty body counts as a keep-alive and gets OK.
 * A text/parameters body gets PARAMETER_NOT_UNDERSTOOD with a body that echoes its first line. Any
 * other content type gets BAD_REQUEST, and an exception gives 500 and the fail transition.
 */
package com.dorlatro.appliance.rtspms.sm.rfc.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnRtspGetParameterAction extends FsmPassFailAction<FullHttpRequest> 
{
   // ========================================================================
   
   // Logger
   private static Logger logger = LoggerFactory.getLogger(OnRtspGetParameterAction.class);
   
   // ========================================================================
   
   private RtspRfcRecordingSessionFsmContext fsmContext;
   
   private RtspRecordingSessionContext rsContext;
   
   // ========================================================================
   
   
   public OnRtspGetParameterAction(
         RtspRfcRecordingSessionFsmContext fsmContext
      )
   {
      // No pass or fail transitions are passed to the base class.
      super();
      
      this.fsmContext = fsmContext;
      this.rsContext = this.fsmContext.rsContext;
   }


   @Override
   protected FsmTransition fail(FullHttpRequest httpRequest) 
   {
      return super.fail(httpRequest);
   }


   @Override
   public FsmTransition execute(FullHttpRequest httpRequest) 
   {
      ByteBuf cb = httpRequest.content();
      
      // If no entity body is present, the GET_PARAMETER request being sent is a
      // ping operation for the purpose of keeping the session alive.
      if(!cb.isReadable())
      {
         fsmContext.rtspResponse = RtspUtility.getResponse(
               httpRequest,
               RtspResponseStatuses.OK,
               rsContext.rtspSessionHelper.getTrailingHeaders());
         
         return pass(httpRequest);
      }
  
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String ct = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);
      // Exact, case-sensitive match: a missing header or a value with extra parameters falls
      // through to BAD_REQUEST.
      if("text/parameters".equals(ct))
      {
         // The body is trimmed, then split on CRLF; split yields at least one token even for a
         // blank body, so the loop body always runs. Example: "volume\r\nposition\r\n" gives the
         // tokens volume and position, and the response body is "volume\r\n" with content type
         // text/parameters.
         String cs = cb.toString(CharsetUtil.US_ASCII).trim();
         String[] csTokens = cs.split("\\r\\n");
         
         for(String t : csTokens )
         {
            // We don't understand
            ByteBuf bb = Unpooled.copiedBuffer(t+"\r\n", CharsetUtil.US_ASCII);

            fsmContext.rtspResponse = RtspUtility.getResponse(
                  httpRequest,
                  RtspResponseStatuses.PARAMETER_NOT_UNDERSTOOD,
                  rsContext.rtspSessionHelper.getTrailingHeaders(),
                  ct,
                  bb);

            // Returns inside the loop, so only the first token reaches the response.
            return pass(httpRequest);
         }
      }
      
      // Any other content type is rejected
      fsmContext.rtspResponse = RtspUtility.getResponse(
            httpRequest,
            RtspResponseStatuses.BAD_REQUEST,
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
