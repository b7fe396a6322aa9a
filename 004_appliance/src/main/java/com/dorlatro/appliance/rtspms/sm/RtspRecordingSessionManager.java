/*
 * Handles RTSP recording requests from one client connection and hands each one to a recording
 * session taken from a shared pool. ANNOUNCE, and SET_PARAMETER from ED-137 clients without a
 * session id, check the request and then ask the pool for a session built from a fresh context.
 * Every other method first finds an existing session by remote address, URI and session id, then
 * passes the request on. Interleaved RTP data is routed by channel id through a per-manager cache
 * that falls back to the pool. Every response goes through one builder that echoes the client's
 * WG-67 recorder version.
 */
package com.dorlatro.appliance.rtspms.sm;

import com.dorlatro.appliance.rtspms.rtsp.RtspRecordingServerContext;
import com.dorlatro.protocol.ed137.ED137RtspHeaderNames;
import com.dorlatro.protocol.rtp.RtpException;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.server.RtspRecordSessionManager;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RTSP Session manager for adaptive session support for ED-137 client types.
 */
public class RtspRecordingSessionManager implements RtspRecordSessionManager
{
   /**
    * Static, so one logger serves all manager instances; each log line is tagged with the remote
    * address or session id instead.
    */
   private static Logger logger = LoggerFactory.getLogger( RtspRecordingSessionManager.class );
   
   /**
    * Shared server-wide resources (SDP helper, pool, channel allocator, topic sender, timers) that
    * are copied into each new session context.
    */
   private RtspRecordingServerContext serverContext;
   
   /**
    * Helper for this client connection; it supplies the remote address, the trailing response
    * headers, and the object handed to sessions on each request.
    */
   private RtspServerSessionHelper sessionHelper;
   
   private RtspRecordingSessionPool sessionPool;

   /**
    * Maps interleaved channel id to session for this connection only, so repeated packets skip the
    * pool lookup; a Hashtable, so single get and put calls are synchronized.
    */
   private Map<Integer,RtspRecordingSession> interleavedSessionCache;

   /**
    * Builds every response this class returns, so all status codes, including errors, carry the
    * echoed WG-67 version when the client sent one.
    */
   private FullHttpResponse getResponse( FullHttpRequest httpRequest, HttpResponseStatus status )
   {
      FullHttpResponse httpResponse = RtspUtility.getResponse( httpRequest, status, sessionHelper.getTrailingHeaders() );
      
      // Echo the requested WG-67 recorder version in the response.
      
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String wg67Version = httpHeaders.get( ED137RtspHeaderNames.WG67_VERSION );
      
      if( wg67Version != null )
      {
         // recorder.02 is tested first, so a header such as "recorder.01, recorder.02" is answered
         // with only "recorder.02"; a header with neither value adds no version header.
         if( wg67Version.indexOf( "recorder.02" ) >= 0 )
         {
            httpResponse.headers().add( ED137RtspHeaderNames.WG67_VERSION, "recorder.02" );
         }
         else
         if( wg67Version.indexOf( "recorder.01" ) >= 0 )
         {
            httpResponse.headers().add( ED137RtspHeaderNames.WG67_VERSION, "recorder.01" );
         }
      }
      
      return( httpResponse );
   }
   
   /**
    * The pool is read from the server context, so managers built on the same context share one
    * pool, while the interleaved cache belongs to this instance.
    */
   public RtspRecordingSessionManager( RtspRecordingServerContext _serverContext, RtspServerSessionHelper _sessionHelper )
   {
      serverContext = _serverContext;
      sessionHelper = _sessionHelper;
      sessionPool = serverContext.rtspSessionPool;
      interleavedSessionCache = new Hashtable<Integer, RtspRecordingSession>();
   }
   
   @Override
   public RtspServerSessionHelper getSessionHelper()
   {
      return( sessionHelper );
   }
   
   /**
    * Every RTSP method in this group is allowed without condition; per-method checks happen in the
    * process methods and in the sessions.
    */
   @Override
   public boolean isAnnounceAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isSetupAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isRecordAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isPauseAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isTeardownAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isSetParameterAllowed()
   {
      return( true );
   }
   
   @Override
   public boolean isGetParameterAllowed()
   {
      return( true );
   }
   
   //
   // A session identifier is mandatory for all messages except ANNOUNCE and SET_PARAMETER.
   //
   
   public boolean isSessionMandatory( FullHttpRequest httpRequest )
   {
      // Only ANNOUNCE and SET_PARAMETER may come without a session id; they are the two requests
      // that can create a session, as seen in processAnnounce and processSetParameter.
      return( !( httpRequest.method().equals( RtspMethods.ANNOUNCE ) || 
    		  	  httpRequest.method().equals( RtspMethods.SET_PARAMETER ) ) );
   }
   
   @Override
   public FullHttpResponse processAnnounce( FullHttpRequest httpRequest )
   {
      // Validation order decides the error: a session id, a missing or non-SDP Content-Type, an
      // empty body or a bad SDP all give 400 before the WG-67 version is looked at, so an unknown
      // version with a bad SDP still yields 400, not 501.
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must not contain a SessionId
      
      if( sid != null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      // Decode the media description.
      
      SessionDescription mediaSd = null;
      
      String ct = httpHeaders.get( RtspHeaderNames.CONTENT_TYPE );   // Must contain a media description.
      
      if( ct == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }
      
      // The match is exact and case-sensitive, so a value such as "application/sdp; charset=utf-8"
      // takes the unsupported branch and gets 400.
      if( "application/sdp".compareTo( ct ) == 0 )
      {
         ByteBuf cb = httpRequest.content();
         
         if( !cb.isReadable() )
         {
            LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Missing media description in request" );
            
            return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) ); // Missing media description
         }
         
         // The client's IP is passed to the acceptability check, so the SDP is judged against the
         // host that sent it.
         String rtspIp = sessionHelper.getRemoteAddress().getAddress().getHostAddress();
         
         try
         {
            // The body is decoded as US-ASCII before parsing; any SdpException from parsing or
            // checking goes to the catch below.
            mediaSd = serverContext.sdpHelper.getSessionDescription( cb.toString( CharsetUtil.US_ASCII ) );
         
            if( serverContext.sdpHelper.isSdAcceptable( mediaSd, rtspIp ) != true )
            {
               LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Media description not acceptable" );
               
               return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) ); // Not acceptable media description
            }
         }
         catch( SdpException e )
         {
            LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Invalid media description in request", e );
            return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) ); // Invalid media description
         }
      }
      else
      {
         LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Unsupported media description: " + ct );
         
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );   // Unsupported media description
      }
      
      // Determine the aggregate control URI for the session.
      
      String uri = httpHeaders.get( RtspHeaderNames.CONTENT_BASE );

      if( uri == null )
      {
    	  uri = httpHeaders.get( RtspHeaderNames.CONTENT_LOCATION );
      }
      
      if( uri == null )
      {
    	  uri = httpRequest.uri();
      }
      

      try
      {
          // mediaSd is never null here, because only the application/sdp branch reaches this
          // point; the SDP may resolve the base into the aggregate control URI used as the pool
          // key.
          uri = serverContext.sdpHelper.getAggregateControlUri( mediaSd, uri );
      }
      catch ( SdpException e )
      {
          LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Invalid media description in request", e );
          return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) ); // Invalid media description
      }

      // No WG-67 header means plain RFC 2326; a header naming neither recorder.01 nor recorder.02
      // gets 501 and no session is made.
      RtspRecordingSessionType sessionType = RtspRecordingSessionType.RFC2326; // Default for clients without a WG-67 version.
      
      String wg67Version = httpHeaders.get( ED137RtspHeaderNames.WG67_VERSION );
      
      if( wg67Version != null )
      {
         if( wg67Version.indexOf( "recorder.02" ) >= 0) // recorder.02, accept B and C features
         {
            sessionType = RtspRecordingSessionType.ED137_PART4C;
         }
         else
         if( wg67Version.indexOf( "recorder.01" ) >= 0 )  // recorder.01, accept RFC2326 and B features
         {
            sessionType = RtspRecordingSessionType.ED137_PART4B;
         }
         else
         {
            return( getResponse( httpRequest, RtspResponseStatuses.NOT_IMPLEMENTED ) );   // Not supported WG-67 version
         }
      }
      
      //
      // Get or create the session resources.
      //
      
      RtspRecordingSessionContext rsContext = new RtspRecordingSessionContext();
      // The context gathers the SDP, the aggregate URI and shared server resources into one object
      // that the pool uses when it must build the session.
      rsContext.aggregateControlUri = uri;
      rsContext.mediaSd = mediaSd;
      rsContext.sdpHelper = serverContext.sdpHelper;
      rsContext.rtspSessionHelper = sessionHelper;
      rsContext.rtspInterleavedChannelAllocator = serverContext.rtspInterleavedChannelAllocator;
      rsContext.sessionTopicSender = serverContext.sessionTopicSender;
      rsContext.sessionTopicSeqNoGenerator = serverContext.sessionTopicSeqNoGenerator;
      rsContext.fsmTimer = serverContext.fsmTimer;
      rsContext.fsmActivityExecutor = serverContext.fsmActivityExecutor;
      
      // The pool is keyed by remote address, aggregate URI and session type; a null result is
      // reported as 503, meaning no session could be supplied.
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sessionType, rsContext );
      
      if( rtspSession == null )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SERVICE_UNAVAILABLE ) );
      }

      // The session writes the final ANNOUNCE response, including any session id it assigns.
      return( rtspSession.processAnnounce( httpRequest ) );
   }

   @Override
   public FullHttpResponse processSetup( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must contain a SessionId
      
      if( sid == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      // This connection's helper is handed to the session before delegating, as in every
      // lookup-based method below.
      rtspSession.setSessionHelper( sessionHelper );
      
      return( rtspSession.processSetup( httpRequest ) );

   }

   @Override
   public FullHttpResponse processRecord( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must contain a SessionId
      
      if( sid == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null || rtspSession.isProcessingComplete() )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      rtspSession.setSessionHelper( sessionHelper );
      
      return( rtspSession.processRecord( httpRequest ) );
   }

   @Override
   public FullHttpResponse processPause( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must contain a SessionId
      
      if( sid == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null || rtspSession.isProcessingComplete() )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      rtspSession.setSessionHelper( sessionHelper );

      return( rtspSession.processPause( httpRequest ) );
   }

   @Override
   public FullHttpResponse processTeardown( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must contain a SessionId
      
      if( sid == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null || rtspSession.isProcessingComplete() )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      rtspSession.setSessionHelper( sessionHelper );

      return( rtspSession.processTeardown( httpRequest ) );
   }

   @Override
   public FullHttpResponse processSetParameter( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      String sid = httpHeaders.get( RtspHeaderNames.SESSION ); 
      
      // Without a session id, only ED-137 clients get a session; clients sending no WG-67 header
      // get 400.
      if( sid == null )
      {
         //
    	 // Missing session identifier: for ED-137 clients, get or create a session
    	 // to handle this SET_PARAMETER.
    	 //
    	  
         String wg67Version = httpHeaders.get( ED137RtspHeaderNames.WG67_VERSION );
         
         if( wg67Version != null )
         {
            // The version is mapped as in processAnnounce, except there is no RFC 2326 default,
            // since a missing header never reaches here.
            RtspRecordingSessionType sessionType = null;
            
            if( wg67Version.indexOf( "recorder.02" ) >= 0) // recorder.02, accept B and C features
            {
               sessionType = RtspRecordingSessionType.ED137_PART4C;
            }
            else
            if( wg67Version.indexOf( "recorder.01" ) >= 0 )  // recorder.01, accept RFC2326 and B features
            {
               sessionType = RtspRecordingSessionType.ED137_PART4B;
            }
            else
            {
               return( getResponse( httpRequest, RtspResponseStatuses.NOT_IMPLEMENTED ) );   // Not supported WG-67 version
            }
            
        	  // Unlike the ANNOUNCE context, this one sets no media description, FSM timer or
        	  // activity executor, and the request URI is used directly as the aggregate control
        	  // URI.
        	  RtspRecordingSessionContext rsContext = new RtspRecordingSessionContext();
        	  rsContext.aggregateControlUri = uri;
        	  rsContext.sdpHelper = serverContext.sdpHelper;
        	  rsContext.rtspSessionHelper = sessionHelper;
        	  rsContext.rtspInterleavedChannelAllocator = serverContext.rtspInterleavedChannelAllocator;
        	  rsContext.sessionTopicSender = serverContext.sessionTopicSender;
        	  rsContext.sessionTopicSeqNoGenerator = serverContext.sessionTopicSeqNoGenerator;

        	  RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sessionType, rsContext );
        	  
        	  if( rtspSession == null )
        	  {
        		  return( getResponse( httpRequest, RtspResponseStatuses.SERVICE_UNAVAILABLE ) );
        	  }
        	  
              return( rtspSession.processSetParameter( httpRequest ) );
         }
         else
         {
        	 // Not ED-137
        	 
             return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
         }
      }
      
      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null || rtspSession.isProcessingComplete() )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      rtspSession.setSessionHelper( sessionHelper );

      return( rtspSession.processSetParameter( httpRequest ) );
   }

   @Override
   public FullHttpResponse processGetParameter( FullHttpRequest httpRequest )
   {
      HttpHeaders httpHeaders = httpRequest.headers();
      
      String uri = httpRequest.uri();
      
      // GET_PARAMETER always needs a session id, unlike SET_PARAMETER.
      String sid = httpHeaders.get( RtspHeaderNames.SESSION );   // Must contain a SessionId
      
      if( sid == null )
      {
         return( getResponse( httpRequest, RtspResponseStatuses.BAD_REQUEST ) );
      }

      //
      // Retrieve the session.
      //
      
      RtspRecordingSession rtspSession = sessionPool.getSession( sessionHelper.getRemoteAddress(), uri, sid );
      
      if( rtspSession == null || rtspSession.isProcessingComplete() )
      {
          return( getResponse( httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND ) );
      }

      rtspSession.setSessionHelper( sessionHelper );

      return( rtspSession.processGetParameter( httpRequest ) );
   }

   @Override
   public void processInterleaved( InetSocketAddress remoteAddress, int channelId, byte[] packetBytes )
   {
      // A cached session that has completed is evicted before use, so a channel id later reused by
      // a new session is looked up again in the pool.
      RtspRecordingSession rtspSession = interleavedSessionCache.get( channelId );
      
      if( rtspSession != null )
      {
          if( rtspSession.isProcessingComplete() )
          {
              interleavedSessionCache.remove( channelId );
              rtspSession = null;
          }
      }
      
      if( rtspSession == null )
      {
          // Cache miss: the pool is searched by channel id alone; data for a channel with no live
          // session is logged and dropped, and nothing is cached.
          rtspSession = sessionPool.getSession( channelId );
          
          if( rtspSession == null || rtspSession.isProcessingComplete() )
          {
              LogUtility.warn( logger, remoteAddress.toString(), "Rogue interleaved data for channel " + channelId );
              return;
          }

          interleavedSessionCache.put( channelId, rtspSession );
      }
      
      try
      {
          // Packet parsing errors show up as RtpException; the packet is dropped with a warning
          // and the cached session mapping is kept.
          RtspInterleavedRtpPacket rirp = new RtspInterleavedRtpPacket( channelId, packetBytes );
          rtspSession.processInterleaved( rirp );
      }
      catch( RtpException e )
      {
          LogUtility.warn( logger, rtspSession.getSessionId(), "Cannot create RTP packets", e );
      }
   }

   @Override
   public void processConnect( InetSocketAddress remoteAddress )
   {
	  if( logger.isDebugEnabled() )
	  {
		  logger.debug( "RTSP session manager starting for client " + remoteAddress.toString() );
	  }
	  
      // The cache is emptied at connect so mappings from an earlier use of this manager cannot
      // route new data.
      interleavedSessionCache.clear();
   }

  @Override
  public void processDisconnect( InetSocketAddress remoteAddress )
  {
	  if( logger.isDebugEnabled() )
	  {
		  logger.debug( "RTSP session manager completed for client " + remoteAddress.toString() );
	  }
	  
	  // Pending sessions for this client are ended through the pool before the cache is cleared,
	  // so later interleaved lookups cannot return them from the cache.
	  sessionPool.terminatePendingSessions( remoteAddress );
      interleavedSessionCache.clear();
  }
   
   @Override
   public void processException( Throwable t )
   {
	   // The exception is only logged with the client's address; no response is built and no
	   // session is changed here.
	   LogUtility.error( logger, sessionHelper.getRemoteAddress().toString(), "Unexpected", t );
   }
}
