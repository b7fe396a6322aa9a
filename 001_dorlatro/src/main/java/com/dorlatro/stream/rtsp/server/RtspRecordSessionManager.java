/*
 * Contract for one client's recording session. The server checks its permission flags before
 * dispatching, calls the matching process method for each request and sends back what it returns;
 * it also forwards interleaved data, connect, disconnect and exception events for the same client.
 */
package com.dorlatro.stream.rtsp.server;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.net.InetSocketAddress;

public interface RtspRecordSessionManager {

  public RtspServerSessionHelper getSessionHelper();
  
  public boolean isAnnounceAllowed();

  public boolean isSetupAllowed();

  public boolean isRecordAllowed();

  public boolean isPauseAllowed();

  public boolean isTeardownAllowed();

  public boolean isSetParameterAllowed();

  public boolean isGetParameterAllowed();

  /**
   * Consulted only when a request past OPTIONS lacks a Session header; true turns it into a 400.
   */
  public boolean isSessionMandatory(FullHttpRequest httpRequest);

  public FullHttpResponse processAnnounce(FullHttpRequest httpRequest);
  
  public FullHttpResponse processSetup(FullHttpRequest httpRequest);
  
  public FullHttpResponse processRecord(FullHttpRequest httpRequest);
  
  public FullHttpResponse processPause(FullHttpRequest httpRequest);
  
  public FullHttpResponse processTeardown(FullHttpRequest httpRequest);
  
  public FullHttpResponse processSetParameter(FullHttpRequest httpRequest);
  
  public FullHttpResponse processGetParameter(FullHttpRequest httpRequest);
  
  public void processInterleaved(InetSocketAddress remoteAddress, int channel, byte[] packetBytes);
  
  public void processConnect(InetSocketAddress remoteAddress);
  
  public void processDisconnect(InetSocketAddress remoteAddress);

  public void processException(Throwable t);
}
