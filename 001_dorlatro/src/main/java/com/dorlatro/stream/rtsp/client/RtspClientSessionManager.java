package com.dorlatro.stream.rtsp.client;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.net.InetSocketAddress;

/*
 * The interface to handle the RTSP client session.
 */
public interface RtspClientSessionManager {

  /*
   * Is receiving an ANNOUNCE request from the server allowed?
   */
  public boolean isAnnounceAllowed();

  /*
   * Is receiving a REDIRECT request from the server allowed?
   */
  public boolean isRedirectAllowed();

  /*
   * Is receiving a SET_PARAMETER request from the server allowed?
   */
  public boolean isSetParameterAllowed();

  /*
   * Is receiving a GET_PARAMETER request from the server allowed?
   */
  public boolean isGetParameterAllowed();

  /*
   * Handle an ANNOUNCE request from the RTSP server.
   *
   * This is called to get the session handler to response to an ANNOUNCE
   * request from the RTSP server. The subsequent RTSP message will be
   * automatically sent and the tracer will trace all messages.
   */
  public FullHttpResponse processAnnounce(FullHttpRequest httpRequest);

  /*
   * Handle a SET_PARAMETER request from the RTSP server.
   *
   * This is called to get the session handler to response to a SET_PARAMETER
   * request from the RTSP server. The subsequent RTSP message will be
   * automatically sent and the tracer will trace all messages.
   */
  public FullHttpResponse processSetParameter(FullHttpRequest httpRequest);

  /*
   * Handle a GET_PARAMETER request from the RTSP server.
   *
   * This is called to get the session handler to response to a GET_PARAMETER
   * request from the RTSP server. The subsequent RTSP message will be
   * automatically sent and the tracer will trace all messages.
   */
  public FullHttpResponse processGetParameter(FullHttpRequest httpRequest);

  /*
   * Handle a request response from the RTSP server.
   *
   * This is called to get the session handler to response to a request
   * response from the RTSP server. The subsequent RTSP message will be
   * automatically sent and the tracer will trace all messages.
   *
   * Return null if no  request should be sent in response.
   */
  public FullHttpRequest processResponse(FullHttpResponse httpResponse);

  /*
   * Handle an incoming interleaved media stream packet from the RTSP server.
   *
   * This is called to process an incoming interleaved media stream packet
   * from the RTSP server.
   */
  public void processInterleaved(InetSocketAddress remoteAddress,
    int channel, byte[] interleavedBytes);

  /*
   * Handle the connection to the RTSP server.
   *
   * This is called when the connection to the RTSP server is established.
   */
  public void processConnect(InetSocketAddress remoteAddress);
  
  /*
   * Handle an idle connection to the RTSP server.
   *
   * This handles a event that happens to an idle connection.
   */
  public void processIdle(InetSocketAddress remoteAddress);

  /*
   * Handle the disconnect from the RTSP server.
   *
   * This is called when the connection to the RTSP server is closed.
   */
  public void processDisconnect(InetSocketAddress remoteAddress);

  /*
   * Handle an RTSP connection exception.
   *
   * This handles a connection exception event for the RTSP connection.
   */
  public void processException(Throwable cause);

  /*
   * This method will return the number of sessions currently in operation.
   */
  public long getSessionCount();

  /*
   * This method will shutdown all of the active sessions.
   *
   * Shutdown all sessions before terminating them all.
   */
  public void shutdownAllSessions();

  /*
   * This method will terminate all of the active sessions.
   *
   * Shutdown all sessions before terminating them all.
   */
  public void terminateAllSessions();

}
