/*
 * Creates the session manager for each new connection from its prepared helper.
 */
package com.dorlatro.stream.rtsp.server;

public interface RtspRecordSessionManagerFactory {
  public RtspRecordSessionManager getSessionManager(RtspServerSessionHelper sessionHelper);
}
