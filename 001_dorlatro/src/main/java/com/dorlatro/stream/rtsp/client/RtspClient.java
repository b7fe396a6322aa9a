package com.dorlatro.stream.rtsp.client;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspTracer;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspConnectionEvent;
import com.dorlatro.stream.rtsp.nio.RtspExceptionEvent;
import com.dorlatro.stream.rtsp.nio.RtspInterleavedEvent;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspRequestEvent;
import com.dorlatro.stream.rtsp.nio.RtspResponseEvent;
import com.dorlatro.stream.rtsp.nio.SendAndNotifyListener;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * The interface for creating and controlling an RTSP client.
 *
 * This class is the RtspListener for the client connection. On each
 * connection a new RtspClientSessionManager object is created through the
 * RtspClientSessionManagerFactory to manage the connection.
 * 
 * When all sessions are finished, call shutdownAllSessions() followed by
 * terminateAllSessions() to shutdown and terminate all connections.
 * 
 */
public class RtspClient implements RtspListener {
  private static Logger logger = LoggerFactory.getLogger(RtspClient.class);

  private RtspTracer rtspTracer;
  private HttpHeaders clientHeaders;
  private RtspClientSessionManager sessionManager;
  private RtspClientSessionManagerFactory sessionManagerFactory;
  private RtspClientSessionHelper sessionHelper;
  /**
   * Single lock that serializes every listener callback and public call, so connect or disconnect
   * never swaps sessionManager while another callback is using it.
   */
  private Object requestLock;

  //***** UTILITY SUPPORT ******************************************************

  private void validateSessionManager() throws IllegalStateException {
    if (sessionManager == null) {
      throw new IllegalStateException("No RTSP client session manager");
    }
  }

  /**
   * Builds the method list for the Allow and Public headers. OPTIONS always comes first; the rest
   * follow the manager's flags in a fixed order. For example, if only ANNOUNCE and GET_PARAMETER
   * are allowed, the result is "OPTIONS, ANNOUNCE, GET_PARAMETER". Needs a non-null
   * sessionManager.
   */
  private String getAllowedMethodsList() {
    StringBuffer sb = new StringBuffer();
    
    sb.append(RtspMethods.OPTIONS);

    if (sessionManager.isAnnounceAllowed()) {
      sb.append(", " + RtspMethods.ANNOUNCE);
    }

    if (sessionManager.isRedirectAllowed()) {
      sb.append(", " + RtspMethods.REDIRECT);
    }

    if (sessionManager.isSetParameterAllowed()) {
      sb.append(", " + RtspMethods.SET_PARAMETER);
    }

    if (sessionManager.isGetParameterAllowed()) {
     sb.append(", " + RtspMethods.GET_PARAMETER);
    }

    return(sb.toString());

  }
  
  private FullHttpResponse getMethodNotAllowedResponse(FullHttpRequest httpRequest) {

    FullHttpResponse httpResponse;
    
    httpResponse = RtspUtility.getBaseResponse(
      httpRequest, RtspResponseStatuses.METHOD_NOT_ALLOWED, clientHeaders);
    
    // The 405 reply lists the methods this client will accept, built from the same flags the
    // dispatch checks.
    httpResponse.headers().add(RtspHeaderNames.ALLOW, getAllowedMethodsList());
  
    httpResponse = RtspUtility.addNoContent(httpResponse);

    return(httpResponse);

  }
  
  //***** CONSTRUCTOR **********************************************************

  /*
   * The default constructor.
   *
   * The rtspStack specifies the stack that the controller will host its
   * RTSP listeners on.
   */
  public RtspClient(RtspStack rtspStack,
                    RtspClientSessionManagerFactory sessionManagerFactory) {
    this(rtspStack, rtspStack.getRtspTracer(), sessionManagerFactory);
  }

  /*
   * The extended constructor.
   *
   * The rtspStack specifies the stack that the controller will host its
   * RTSP listeners on. The rtspTracer specifies the tracer to trace all
   * RTSP messages to.
   */
  public RtspClient(RtspStack rtspStack, RtspTracer rtspTracer,
                    RtspClientSessionManagerFactory sessionManagerFactory) {
    if (rtspStack == null) {
      throw(new IllegalArgumentException("Specify an RTSP stack"));
    }

    if (rtspTracer == null) {
      throw(new IllegalArgumentException("Specify an RTSP message tracer"));
    }

    if (sessionManagerFactory == null) {
      throw(new IllegalArgumentException(
        "Specify an RTSP client session manager factory"));
    }

    this.rtspTracer = rtspTracer;
    // These headers go on every reply built here. They are also handed to the helper as its
    // trailing headers, so both share one object.
    clientHeaders = new DefaultHttpHeaders();
    clientHeaders.add(RtspHeaderNames.USER_AGENT,
                      "Total Recall VR RTSP Client");
    sessionManager = null;
    this.sessionManagerFactory = sessionManagerFactory;
    
    // The helper's listener is this client, so sends made through the helper report back to these
    // callbacks.
    sessionHelper = new RtspClientSessionHelper(rtspStack, rtspTracer);
    sessionHelper.setListener(this);
    sessionHelper.setTrailingHeaders(clientHeaders);

    requestLock = new Object();

  }

  //***** RTSP LISTENER INTERFACE **********************************************

  /*
   * The request callback for the RTSP client controller.
   *
   * This allows an external object to handle the request for RTSP
   * operations that were initiated by the server.
   */  
  @Override
  public void processRequest(RtspRequestEvent event) {
    synchronized(requestLock) {
      FullHttpRequest httpRequest;
      FullHttpResponse httpResponse;
      
      httpRequest = event.getRequest();
      rtspTracer.traceMessage(httpRequest);

      // Default reply. It stays in place for a request with a Session header whose method matches
      // none of the four branches below.
      httpResponse = RtspUtility.getResponse(httpRequest,
        RtspResponseStatuses.METHOD_NOT_ALLOWED, clientHeaders);
      
      // Only RTSP/1.0 is served. Any other version is answered before the session manager is
      // checked, so this reply goes out even when there is no connection.
      if (RtspVersions.RTSP_1_0.compareTo(httpRequest.protocolVersion()) != 0) {
        httpResponse = RtspUtility.getResponse(
          httpRequest, RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED,
          clientHeaders);
        rtspTracer.traceMessage(httpResponse);
        event.getTransaction().send(httpResponse, new SendAndNotifyListener(this));
        return;
      }
     
      try {        
        // Throws when no connection is up; the catch turns that into a 500 reply.
        validateSessionManager();

        // Do we support this method?
        if (httpRequest.method().equals(RtspMethods.OPTIONS)) {
          httpResponse =
              RtspUtility.getBaseResponse(httpRequest, RtspResponseStatuses.OK,
                  clientHeaders);

          // OPTIONS is answered without needing a Session header.
          httpResponse.headers().add(RtspHeaderNames.PUBLIC, getAllowedMethodsList());

          httpResponse = RtspUtility.addNoContent(httpResponse);

        } else {
          HttpHeaders httpHeaders;
          String sid;

          // Is this a request for this session?
          httpHeaders = httpRequest.headers();
          sid = httpHeaders.get(RtspHeaderNames.SESSION);

          // Without a Session header the request is not taken as ours and gets a 404, whatever the
          // method.
          if (sid != null) {

            // Then handle the request, if allowed
            if (httpRequest.method().equals(RtspMethods.ANNOUNCE)) {

              if (!sessionManager.isAnnounceAllowed()) {
                httpResponse = getMethodNotAllowedResponse(httpRequest);

              } else {
                httpResponse = sessionManager.processAnnounce(httpRequest);
              }

            } else if (httpRequest.method().equals(RtspMethods.REDIRECT)) {
              if (!sessionManager.isRedirectAllowed()) {
                httpResponse = getMethodNotAllowedResponse(httpRequest);

              } else {
                httpResponse = sessionManager.processAnnounce(httpRequest);
              }

            } else if (httpRequest.method().equals(RtspMethods.SET_PARAMETER)) {
              if (!sessionManager.isSetParameterAllowed()) {
                httpResponse = getMethodNotAllowedResponse(httpRequest);

              } else {
                httpResponse = sessionManager.processSetParameter(httpRequest);
              }

            } else if (httpRequest.method().equals(RtspMethods.GET_PARAMETER)) {
              if (!sessionManager.isGetParameterAllowed()) {
                httpResponse = getMethodNotAllowedResponse(httpRequest);

              } else {
                httpResponse = sessionManager.processGetParameter(httpRequest);
              }
            }

          // The request is not for us
          } else {
            httpResponse = RtspUtility
                .getResponse(httpRequest, RtspResponseStatuses.NOT_FOUND,
                    clientHeaders);
          }
        }

      } catch (Throwable t) {
        // Any failure, including one thrown by the manager, still gets a 500 reply so the server's
        // request is answered.
        LogUtility.error(logger, sessionHelper.getRemoteAddress().toString(),
            "Unexpected", t);

        httpResponse = RtspUtility.getResponse(httpRequest,
            RtspResponseStatuses.INTERNAL_SERVER_ERROR, clientHeaders);
      }
    
      rtspTracer.traceMessage(httpResponse);
      event.getTransaction().send(httpResponse, new SendAndNotifyListener(this));
    }
  }

  /*
   * The response callback for the RTSP client controller.
   *
   * This allows an external object to handle the response for RTSP
   * operations that were initiated by the client.
   */  
  @Override
  public void processResponse(RtspResponseEvent event) {
    synchronized(requestLock) {
      FullHttpRequest httpRequest;

      rtspTracer.traceMessage(event.getResponse());

      try {        
        validateSessionManager();
        
        httpRequest = sessionManager.processResponse(event.getResponse());
        
        // A null request from the manager means nothing further is sent for this response.
        if (httpRequest != null) {
          rtspTracer.traceMessage(httpRequest);
          event.getTransaction().send(httpRequest, new SendAndNotifyListener(this));
        }

      } catch (Throwable t) {
        LogUtility.error(logger, sessionHelper.getRemoteAddress().toString(),
          "Unexpected", t);
      }
    }
  }

  /*
   * The interleaved callback for the RTSP client controller.
   *
   * This allows an external object to handle the interleaved data for RTSP
   * operations that were initiated by the client.
   */  
  @Override
  public void processInterleaved(RtspInterleavedEvent event) {
    synchronized(requestLock) {
      try {
        validateSessionManager();

        sessionManager.processInterleaved(
          event.getRemoteAddress(), event.getChannel(), event.getPacketBytes());

      } catch (Throwable t) {
        LogUtility.error(logger, sessionHelper.getRemoteAddress().toString(),
          "Unexpected", t);
      }
    }
  }

  /*
   * The connect callback for the RTSP client controller.
   *
   * This allows an external object to know that a connect has been requested.
   */  
  @Override
  public void processConnect(RtspConnectionEvent event) {
    synchronized(requestLock) {
      try {
        // The transaction must be in the helper before the factory runs, so the new manager can
        // read the remote address or send during creation and processConnect.
        sessionHelper.setClientTransaction(event.getClientTransaction());

        // Each connect replaces any previous manager. A null from the factory fails the check
        // below and is only logged.
        sessionManager = sessionManagerFactory.getSessionManager(sessionHelper);
        validateSessionManager();

        sessionManager.processConnect(event.getRemoteAddress());

      } catch (Throwable t) {
        LogUtility.error(logger, event.getRemoteAddress().toString(),
          "Unexpected", t);
      }
    }
  }

  /*
   * The disconnect callback for the RTSP client controller.
   *
   * This allows an external object to know that a disconnect has been received.
   */  
  @Override
  public void processDisconnect(RtspConnectionEvent event) {
    synchronized(requestLock) {
      // Cleared first, so during processDisconnect the manager can no longer send or read the
      // remote address through the helper; those calls throw IllegalStateException.
      sessionHelper.setClientTransaction(null);
    
      // Be sure we still have a connection
      if (sessionManager != null) {
        try {
          sessionManager.processDisconnect(event.getRemoteAddress());
    
        } catch (Throwable t) {
          LogUtility.error(logger, event.getRemoteAddress().toString(),
            "Unexpected", t);
        }
      }

      // Dropped even if processDisconnect threw. Later callbacks then fail validation until the
      // next connect.
      sessionManager = null;
    }
  }

  /*
   * The idle callback for the RTSP client controller.
   *
   * This allows an external object to handle the idle time out for RTSP
   * operations that were initiated by the client.
   */  
  @Override
  public void processIdle(RtspConnectionEvent event) {
    synchronized(requestLock) {
      try {
        validateSessionManager();

        sessionManager.processIdle(event.getRemoteAddress());

      } catch (Throwable t) {
        LogUtility.error(logger, event.getRemoteAddress().toString(),
          "Unexpected", t);
      }
    }
  }

  /*
   * The exception callback for the RTSP client controller.
   *
   * This allows an external object to handle the connection error for RTSP
   * operations that were initiated by the client.
   */
  @Override
  public void processException(RtspExceptionEvent event) {
    synchronized(requestLock) {
      try {
        validateSessionManager();

        sessionManager.processException(event.getCause());

      } catch (Throwable t) {
        LogUtility.error(logger, sessionHelper.getRemoteAddress().toString(),
          "Unexpected", t);
      }
    }
  }

  //***** PUBLIC RTSP CLIENT SUPPORT *******************************************

  /*
   * This method will return the number of sessions currently in operation.
   */
  public long getSessionCount() {
    synchronized(requestLock) {
      // Returns zero when not connected rather than throwing.
      return(sessionManager == null ? 0: sessionManager.getSessionCount());
    }
  }

  /*
   * This method will shutdown all of the active sessions.
   *
   * Shutdown all sessions before terminating them all.
   */
  public void shutdownAllSessions() {
    synchronized(requestLock) {
      // Throws IllegalStateException when not connected, unlike getSessionCount.
      validateSessionManager();

      sessionManager.shutdownAllSessions();
    }
  }

  /*
   * This method will terminate all of the active sessions.
   *
   * Shutdown all sessions before terminating them all.
   */
  public void terminateAllSessions() {
    synchronized(requestLock) {
      validateSessionManager();

      sessionManager.terminateAllSessions();
    }
  }

}
