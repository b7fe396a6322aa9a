package com.dorlatro.api.media.rtsp;

import com.dorlatro.protocol.sdp.BasicSdpHelper;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.client.RtspClientSessionHelper;
import com.dorlatro.stream.rtsp.client.RtspClientSessionManager;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//=================================================================================================
/** A class to handle sending and receiving RTSP requests and responses for
  * a media service using RTSP.
  */
class MediaRtspSessionManager implements RtspClientSessionManager
  {
  /**
   * One manager serves one connection, and it holds at most one media session at a time.
   */
  private static Logger logger = LoggerFactory.getLogger(MediaRtspSessionManager.class);

  private RtspClientSessionHelper     sessionHelper;
  private BasicSdpHelper              sdpHelper;
  private URI                         baseUri;
  private URI                         streamsUri;
  private MediaRtspApiListener        listener;

  /**
   * Null when no session is active. It is cleared as soon as the session reports completion, so
   * getSessionCount returns only 0 or 1.
   */
  private MediaRtspSession            session;              // track single active session
  private FullHttpRequest             lastOptionsRequest;   // track for ping
  private FullHttpRequest             lastDescribeRequest;  // track for response

  /**
   * Counts idle notifications since the last OPTIONS reply, and is reset to 0 when the matching
   * reply arrives.
   */
  private int                         optionsPingCnt;
  /**
   * This is the 30 second idle task started in processConnect. It is cancelled and nulled in
   * processDisconnect.
   */
  private ScheduledFuture<?>          idleSessionsFuture;
  /**
   * Set by shutdownAllSessions so that interleaved packets stop reaching a session that is ending.
   * It is cleared again on connect.
   */
  private boolean                     isShutdown;

  private String                      logTag;
  //-----------------------------------------------------------------------------------------------
  // Methods
  //-----------------------------------------------------------------------------------------------
  private String getLogTag()
    {
    // The tag is cached only once the remote address is known. Until then it stays null and is
    // retried on each call.
    if( this.logTag == null && this.sessionHelper.getRemoteAddress() != null )
      {this.logTag = this.sessionHelper.getRemoteAddress().toString();}
    return( this.logTag );
    }
  //-----------------------------------------------------------------------------------------------
  /** Constructor - create an RTSP client session manager */
  public MediaRtspSessionManager( RtspClientSessionHelper sessionHelper, URI baseUri, String sessionId, MediaRtspApiListener listener )
    {
    this.sessionHelper        = sessionHelper;
    this.sdpHelper            = new BasicSdpHelper();
    this.baseUri              = baseUri;
    // Encoded as URL-safe Base64 without padding so it fits in one path segment; for example "ab"
    // becomes "YWI". The bytes come from the platform default charset.
    String sessionId64        = Base64.encodeBase64URLSafeString( sessionId.getBytes() );
    this.streamsUri           = URI.create( (baseUri.toString() + "/rtsp/api/1/sessions/{sid}/streams").replaceFirst("\\{sid\\}",sessionId64) );
    this.listener             = listener;

    this.session              = null;

    this.lastOptionsRequest   = null;
    this.lastDescribeRequest  = null;
    this.optionsPingCnt       = 0;
    this.idleSessionsFuture   = null;
    this.isShutdown           = false;

    this.logTag               = null;
    }

  //-----------------------------------------------------------------------------------------------
  /** Is this RTSP server allowed to send an ANNOUNCE command to us? */
  @Override
  public boolean isAnnounceAllowed()
    {
    // ANNOUNCE is the only server-initiated request accepted. REDIRECT, SET_PARAMETER and
    // GET_PARAMETER are refused below.
    return( true );
    }
  //-----------------------------------------------------------------------------------------------
  /** Is this RTSP server allowed to send a REDIRECT command to us? */
  @Override
  public boolean isRedirectAllowed()
    {
    return( false );
    }
  //-----------------------------------------------------------------------------------------------
  /** Is this RTSP server allowed to send a SET_PARAMETER command to us? */
  @Override
  public boolean isSetParameterAllowed()
    {
    return( false );
    }
  //-----------------------------------------------------------------------------------------------
  /** Is this RTSP server allowed to send a GET_PARAMETER command to us? */
  @Override
  public boolean isGetParameterAllowed()
    {
    return( false );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process an RTSP ANNOUNCE from the RTSP server. Response will be sent
    * back immediately after this method returns.
    * @param httpRequest ANNOUNCE request to process.
    * @return The response for the request, or null if no response should be sent.
    */
  @Override
  public FullHttpResponse processAnnounce( FullHttpRequest httpRequest )
    {
    HttpHeaders httpHeaders = httpRequest.headers();
    String sid              = httpHeaders.get( RtspHeaderNames.SESSION );
    // This default OK reply is sent when no session is active or the Session header names a
    // different session.
    FullHttpResponse httpResponse  = RtspUtility.getResponse( httpRequest, RtspResponseStatuses.OK, this.sessionHelper.getTrailingHeaders() );
    if( this.session != null && sid.equals(this.session.getSessionId()) )
      {
      httpResponse = this.session.processAnnounce( httpRequest );
      // A completed session is dropped so later messages and getSessionCount no longer see it.
      if( this.session.isSessonComplete() )
        {this.session = null;}
      }

    return( httpResponse );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process an RTSP SET_PARAMETER from the RTSP server. Response must be sent
    * back immediately after this method returns.
    * @param httpRequest SET_PARAMETER request to process.
    * @return The response for the request, or null if no response should be sent.
    */
  @Override
  public FullHttpResponse processSetParameter( FullHttpRequest httpRequest )
    {
    // Returning null means no reply is sent.
    return( null );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process an RTSP GET_PARAMETER from the RTSP server. Response must be sent
    * back immediately after this method returns.
    * @param httpRequest GET_PARAMETER request to process.
    * @return The response for the request, or null if no response should be sent.
    */
  @Override
  public FullHttpResponse processGetParameter( FullHttpRequest httpRequest )
    {
    return( null );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process an RTSP response from the RTSP server.
    * @param httpResponse Response to process.
    * @return The request to send in response to the previous one, or null if no request should be sent.
    */
  @Override
  public FullHttpRequest processResponse( FullHttpResponse httpResponse )
    {
    HttpHeaders httpHeaders = httpResponse.headers();
    // The CSeq header must be present and numeric; otherwise Long.parseLong throws here.
    long cSeq               = Long.parseLong( httpHeaders.get(RtspHeaderNames.CSEQ) );
    String sid              = httpHeaders.get( RtspHeaderNames.SESSION );
    // Responses without a Session header can only answer the DESCRIBE or the OPTIONS ping, which
    // are sent outside any session. They are matched by CSeq.
    if( sid == null )
      {
      // determine if DESCRIBE request
      if( this.lastDescribeRequest != null )
        {
        long lSeq = Long.parseLong( this.lastDescribeRequest.headers().get(RtspHeaderNames.CSEQ) );
        if( cSeq == lSeq )
          {
          // Cleared first so that a repeated response with the same CSeq falls through to the
          // rogue-response warning.
          this.lastDescribeRequest = null;
          // Every failure path in DESCRIBE handling ends in processDisconnect, which cancels the
          // idle task and informs the listener.
          if( !httpResponse.status().equals(RtspResponseStatuses.OK) )
            {
            LogUtility.error( logger, getLogTag(), "Cannot get media description" );
            processDisconnect( this.sessionHelper.getRemoteAddress() );
            }
          else
            {
            ByteBuf cb  = httpResponse.content();
            if( !cb.isReadable() )
              {
              LogUtility.error( logger, getLogTag(), "Missing media description in response" );
              processDisconnect( this.sessionHelper.getRemoteAddress() );
              }
            else
              {
              String ct = httpHeaders.get( RtspHeaderNames.CONTENT_TYPE );
              // Only an exact "application/sdp" is accepted. A Content-Type with parameters such
              // as a charset goes to the unsupported branch.
              if( "application/sdp".equals(ct) )
                {
                try
                  {
                  // The SDP body is decoded as US-ASCII.
                  SessionDescription sd = this.sdpHelper.getSessionDescription( cb.toString(CharsetUtil.US_ASCII) );

                  MediaRtspSessionContext sessionContext = new MediaRtspSessionContext();
                  sessionContext.sessionHelper      = this.sessionHelper;
                  sessionContext.sdpHelper          = this.sdpHelper;
                  sessionContext.listener           = this.listener;
                  sessionContext.baseUri            = this.baseUri;
                  sessionContext.streamsUri         = this.streamsUri;
                  sessionContext.sessionDescription = sd;

                  this.session = new MediaRtspSession( sessionContext );
                  this.session.startSession();
                  // A session that is already complete right after startSession is treated as a
                  // failed start.
                  if( this.session.isSessonComplete() )
                    {
                    LogUtility.error( logger, getLogTag(), "Cannot start RTSP session" );
                    this.session = null;
                    processDisconnect( this.sessionHelper.getRemoteAddress() );
                    }
                  }
                catch( SdpParseException e )
                  {
                  LogUtility.error( logger, getLogTag(), "Invalid media description", e );
                  processDisconnect( this.sessionHelper.getRemoteAddress() );
                  }
                }
              else
                {
                LogUtility.error( logger, getLogTag(), "Unsupported media description: " + ct );
                processDisconnect( this.sessionHelper.getRemoteAddress() );
                }
              }
            }

          // A matched DESCRIBE response never produces a follow-up request.
          return( null );
          }
        }

      // determine if OPTIONS ping for server
      if( this.lastOptionsRequest != null )
        {
        long lSeq = Long.parseLong( this.lastOptionsRequest.headers().get(RtspHeaderNames.CSEQ) );
        if( cSeq == lSeq )
          {
          // Resetting lets the next idle notification build a fresh OPTIONS request and restarts
          // the count toward the dead-server limit.
          this. lastOptionsRequest = null;
          this.optionsPingCnt = 0;
          return( null );
          }
        }

      LogUtility.warn( logger, this.sessionHelper.getRemoteAddress().toString(), "Ignoring rogue response, cseq=" + cSeq );
      return( null );
      }

    // assume response for a session request

    FullHttpRequest httpRequest = null;
    // Responses carrying a Session header go to the single session only when the id matches. This
    // method always returns null.
    if( this.session == null || !sid.equals(this.session.getSessionId()) )
      {LogUtility.warn( logger, getLogTag(), "Ignoring rogue response, cseq=" + cSeq + ", sid=" + sid );}
    else
      {
      this.session.processResponse( httpResponse );
      if( this.session.isSessonComplete() )
        {this.session = null;}
      }

    return( httpRequest );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process RTSP interleaved packet.
    * @param channel Interleaved (RTP) channel.
    * @param packet Interleaved packet data.
    */
  @Override
  public void processInterleaved( InetSocketAddress remoteAddress, int channel, byte[] packet )
    {
    // Packets are dropped when no session exists or once shutdownAllSessions has begun ending it.
    if( this.session != null && !this.isShutdown )
      {this.session.processInterleaved( channel, packet );}
    }
  //-----------------------------------------------------------------------------------------------
  /** Send initial RTSP requests discovered as a result of a channel becoming active.
    */
  @Override
  public void processConnect( InetSocketAddress remoteAddress )
    {
    if( logger.isDebugEnabled() )
      {LogUtility.debug( logger, getLogTag(), "RTSP client connected" );}

    // Reset so interleaved data flows again on a new connection after an earlier shutdown.
    this.isShutdown = false;

    // Listener failures are logged and swallowed so that the DESCRIBE below is still sent.
    try
      {this.listener.processConnected( this.baseUri.toString() );}
    catch( Throwable t )
      {LogUtility.error( logger, getLogTag(), "Unexpected", t );}

    // The DESCRIBE is kept so that processResponse can match its reply by CSeq.
    this.lastDescribeRequest = new DefaultFullHttpRequest( RtspVersions.RTSP_1_0, RtspMethods.DESCRIBE, this.streamsUri.toString() );
    this.lastDescribeRequest.headers().add( RtspHeaderNames.CSEQ, this.sessionHelper.getNextSeqNo() );
    this.lastDescribeRequest.headers().add( this.sessionHelper.getTrailingHeaders() );
    this.lastDescribeRequest.headers().add( RtspHeaderNames.CONTENT_LENGTH, "0" );
    this.sessionHelper.send( this.lastDescribeRequest );

    // Every 30 s, starting after 30 s, the active session gets an idle call; with no session
    // nothing happens.
    this.idleSessionsFuture = this.sessionHelper.scheduleAtFixedRate(
                                new Runnable()
                                  {
                                  @Override public void run()
                                    {
                                    if( MediaRtspSessionManager.this.session != null )
                                      {MediaRtspSessionManager.this.session.processIdle();}
                                    }
                                  }, 30l, 30l, TimeUnit.SECONDS
                                  );
    }
  //-----------------------------------------------------------------------------------------------
  /** Process an RTSP idle connection. Idle state implies that we have not received
    * data on the connection for some time, but are expecting data. The RTSP protocol
    * specifies that an OPTIONS request should be sent to query the status of the server.
    * How to best respond from a lack of response from the server is up to the
    * implementation.
    */
  @Override
  public void processIdle( InetSocketAddress remoteAddress )
    {
    // Example: idle call 1 builds and sends an OPTIONS. Call 2 resends the same request with the
    // same CSeq. Call 3, still without a reply, disconnects.
    this.optionsPingCnt++;
    if( this.lastOptionsRequest != null )
      {
      if( this.optionsPingCnt > 2 )
        {
        LogUtility.warn( logger, remoteAddress.toString(), "RTSP server not responding, assuming dead" );
        processDisconnect( remoteAddress );
        return;
        }
      }
    else
      {
      // The "*" request URI addresses the server itself rather than a stream.
      this.lastOptionsRequest = new DefaultFullHttpRequest( RtspVersions.RTSP_1_0, RtspMethods.OPTIONS, "*" );
      this.lastOptionsRequest.headers().add( RtspHeaderNames.CSEQ, this.sessionHelper.getNextSeqNo() );
      this.lastOptionsRequest.headers().add( this.sessionHelper.getTrailingHeaders() );
      this.lastOptionsRequest.headers().add( RtspHeaderNames.CONTENT_LENGTH, "0" );
      }

    if( logger.isDebugEnabled() )
      {LogUtility.debug( logger, remoteAddress.toString(), "Connection idle, pinging ..." );}

    this.sessionHelper.send( this.lastOptionsRequest );
    }
  //-----------------------------------------------------------------------------------------------
  /** Handle disconnect notification. Release all underlying resources and similar
    * to remove all traces of the channel.
    */
  @Override
  public void processDisconnect( InetSocketAddress remoteAddress )
    {
    if( logger.isDebugEnabled() )
      {LogUtility.debug( logger, remoteAddress.toString(), "RTSP client disconnected" );}

    // cancel(false) lets an idle call that is already running finish rather than interrupting it.
    if( this.idleSessionsFuture != null )
      {this.idleSessionsFuture.cancel( false );}

    this.idleSessionsFuture = null;
    // The session is ended immediately, without a graceful end, before the listener is told.
    terminateAllSessions();

    try
      {this.listener.processDisconnected( this.baseUri.toString() );}
    catch( Throwable t )
      {LogUtility.error( logger, getLogTag(), "Unexpected", t );}
    }
  //-----------------------------------------------------------------------------------------------
  /** Handle exception notification.
    * @param cause Exception raised.
    */
  @Override
  public void processException( Throwable cause )
    {
    LogUtility.error( logger, getLogTag(), "Unexpected", cause );
    }
  //-----------------------------------------------------------------------------------------------
  /** Returns the number of sessions interfaced to by this session manager.
    */
  @Override
  public long getSessionCount()
    {
    return( this.session == null ? 0 : 1 );
    }
  //-----------------------------------------------------------------------------------------------
  /** Terminates all sessions cleanly. Session should attempt to send teardown
    * commands if possible.
    */
  @Override
  public void shutdownAllSessions()
    {
    // Does nothing when no session exists. Otherwise the session ends gracefully, and the
    // reference stays until the session reports completion.
    if( this.session != null )
      {
      this.isShutdown = true;
      this.session.endSession( false );
      }
    }
  //-----------------------------------------------------------------------------------------------
  /** Immediately terminates all sessions.
    */
  @Override
  public void terminateAllSessions()
    {
    // The session is ended immediately, and the reference is cleared in every case.
    if( this.session != null )
      {this.session.endSession( true );}
    this.session = null;
    }
  //-----------------------------------------------------------------------------------------------
  }
//=================================================================================================
