package com.dorlatro.appliance.rtspms.sm;

import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

/**
 * RTSP session management interface.  Supports RTSP record, including RTP interleaved on the RTSP connection.
 */
public interface RtspRecordingSession
{
   /**
    * Returns the assigned RTSP SessionId.
    * @return the assigned RTSP SessionId.
    */
   public String getSessionId();

   /**
    * Sets the assigned RTSP SessionId.
    * @param _sessionId RTSP sessionId assigned to this session.
    */
   public void setSessionId( String _sessionId );
	   
   /**
    * Sets the server session helper to be used to support this session.
    * @param _sessionHelper the server session helper to be used to support this session.
    */
   public void setSessionHelper( RtspServerSessionHelper _sessionHelper );
   
   /**
    * Processes the RTSP ANNOUNCE message.
    * @param httpRequest the RTSP ANNOUNCE message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processAnnounce( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP SETUP message.
    * @param httpRequest the RTSP SETUP message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processSetup( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP RECORD message.
    * @param httpRequest the RTSP RECORD message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processRecord( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP PAUSE message.
    * @param httpRequest the RTSP PAUSE message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processPause( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP TEARDOWN message.
    * @param httpRequest the RTSP TEARDOWN message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processTeardown( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP SET_PARAMETER message.
    * @param httpRequest the RTSP SET_PARAMETER message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processSetParameter( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP GET_PARAMETER message.
    * @param httpRequest the RTSP GET_PARAMETER message request.
    * @return a RTSP/HTTP response.
    */
   public FullHttpResponse processGetParameter( FullHttpRequest httpRequest );
   
   /**
    * Processes the RTSP interleaved RTP.
    * @param rtspRtpPacket the interleaved RTP packet received from the Client.
    */
   public void processInterleaved( RtspInterleavedRtpPacket rtspRtpPacket );

   /**
    * Processes the RTSP Rtp event.
    */
   public void processRtp();
   
   /**
    * Processes an exception thrown from the channel.
    * @param cause the exception that was thrown.
    */
   public void processException( Throwable cause );
   
   /**
    * Returns true if and only if the session is configured to use the specified channel for interleaving.
    * @param channelId the channel in question.
    * @return true if and only if the session is configured to use the specified channel for interleaving.
    */
   public boolean isUsingInterleaved( int channelId );
   
   /**
    * Returns true if and only if the session is idle.
    * @return true if and only if the session is idle.
    */
   public boolean isIdle();
   
   /**
    * Returns true if and only if the session processing has completed.
    * @return true if and only if the session processing has completed.
    */
   public boolean isProcessingComplete();
   
   /**
    * Ends the session processing.
    * @param graceful true for graceful termination of the session, false for abortive termination.
    */
   public void endSession( boolean graceful );
}
