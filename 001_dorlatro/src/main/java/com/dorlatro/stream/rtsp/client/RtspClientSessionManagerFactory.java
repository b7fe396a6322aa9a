package com.dorlatro.stream.rtsp.client;

/*
 * The interface to factory that creates the RTSP client session manager.
 */
public interface RtspClientSessionManagerFactory {

  /*
   * This creates an RTSP client session manager
   * to support an RTSP client session to a remote RTSP server.
   *
   * sessionHelper is the helper class for the RTSP client session.
   */
  public RtspClientSessionManager getSessionManager(
    RtspClientSessionHelper sessionHelper);

}
