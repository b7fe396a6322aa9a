/*
 * Builds a fresh MediaRtspSessionManager for each RTSP client session helper it is handed, giving
 * every one the same base URI, session id and listener stored at construction. The factory keeps
 * no record of the managers it creates, so each connection's state lives only in its own manager.
 */
package com.dorlatro.api.media.rtsp;

import com.dorlatro.stream.rtsp.client.RtspClientSessionHelper;
import com.dorlatro.stream.rtsp.client.RtspClientSessionManager;
import com.dorlatro.stream.rtsp.client.RtspClientSessionManagerFactory;

import java.net.URI;

//=================================================================================================
/** A class for creating media session managers for an RTSP client.
  */
class MediaRtspSessionManagerFactory implements RtspClientSessionManagerFactory
  {
  /**
   * Shared by every manager this factory creates; the manager appends its streams path to this
   * URI.
   */
  private URI                  baseUri;
  /**
   * Not checked here, but each manager calls getBytes() on it to Base64-encode it, so a null id
   * fails only when getSessionManager runs.
   */
  private String               sessionId;
  private MediaRtspApiListener listener;
  //-----------------------------------------------------------------------------------------------
  // Methods
  //-----------------------------------------------------------------------------------------------
  /** Constructor - create an RTSP client session manager factory */
  public MediaRtspSessionManagerFactory( URI baseUri, String sessionId, MediaRtspApiListener listener )
    {
    this.baseUri              = baseUri;
    this.sessionId            = sessionId;
    this.listener             = listener;
    }
  //-----------------------------------------------------------------------------------------------
  /** Get a session manager for the session helper provided.
    */
  @Override
  public RtspClientSessionManager getSessionManager( RtspClientSessionHelper seessionHelper )
    {
    // Each call returns a new manager, so no session or ping state carries over from an earlier
    // connection.
    return( new MediaRtspSessionManager( seessionHelper, this.baseUri, this.sessionId, this.listener ) );
    }
  //-----------------------------------------------------------------------------------------------
  }
//=================================================================================================
