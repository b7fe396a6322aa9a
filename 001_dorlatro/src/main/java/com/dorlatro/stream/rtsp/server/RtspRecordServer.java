/*
 * Serves RTSP clients that push media to the server. Each connection gets its own session manager,
 * which the factory builds on connect and which stays in a map keyed by the remote address until
 * disconnect. Each request is checked for RTSP/1.0 and matched to its manager by address. It is
 * then dispatched by method to the manager's process calls, and the manager's permission flags
 * decide whether a 405 with an Allow list is returned instead. Interleaved packets and exceptions
 * go to the same manager. Every listener callback holds one shared lock, so requests, data and
 * connection events are handled one at a time.
 */
package com.dorlatro.stream.rtsp.server;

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

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives listener callbacks from the RTSP stack; the stack and tracer are also handed to each
 * per-connection helper.
 */
public class RtspRecordServer implements RtspListener {
  private static Logger logger = LoggerFactory.getLogger(RtspRecordServer.class);
  private RtspStack rtspStack;
  private RtspTracer rtspTracer;
  /**
   * Headers added to every response this class builds; they are also set as trailing headers on
   * each session helper.
   */
  private HttpHeaders serverHeaders;
  private RtspRecordSessionManagerFactory sessionManagerFactory;
  /**
   * One manager per connected client address; an entry exists only between processConnect and
   * processDisconnect for that address.
   */
  private Map<InetSocketAddress, RtspRecordSessionManager> sessionManagerMap;
  /**
   * Single monitor taken by every callback, so all access to the map and to session managers is
   * serialized.
   */
  private Object requestLock;

  /**
   * Builds the comma-separated list used both in the Allow header of 405 responses and in the
   * Public header of OPTIONS replies. OPTIONS is always first, and the rest follow in fixed order
   * as each flag allows; for example, with only announce and record allowed the result is
   * "OPTIONS, ANNOUNCE, RECORD".
   */
  private String getAllowedMethodsList(
      RtspRecordSessionManager sessionManager) {
    StringBuffer sb = new StringBuffer();
    sb.append(RtspMethods.OPTIONS);
    if (sessionManager.isAnnounceAllowed()) {
      sb.append(", " + RtspMethods.ANNOUNCE);
    }
    if (sessionManager.isSetupAllowed()) {
      sb.append(", " + RtspMethods.SETUP);
    }
    if (sessionManager.isRecordAllowed()) {
      sb.append(", " + RtspMethods.RECORD);
    }
    if (sessionManager.isPauseAllowed()) {
      sb.append(", " + RtspMethods.PAUSE);
    }
    if (sessionManager.isTeardownAllowed()) {
      sb.append(", " + RtspMethods.TEARDOWN);
    }
    if (sessionManager.isSetParameterAllowed()) {
      sb.append(", " + RtspMethods.SET_PARAMETER);
    }
    if (sessionManager.isGetParameterAllowed()) {
      sb.append(", " + RtspMethods.GET_PARAMETER);
    }
    return sb.toString();
  }

  /**
   * Builds a 405 that carries the manager's current Allow list and an empty body.
   */
  private FullHttpResponse getMethodNotAllowedResponse(
      RtspRecordSessionManager sessionManager,
      FullHttpRequest httpRequest) {
    FullHttpResponse httpResponse = RtspUtility.getBaseResponse(
        httpRequest, RtspResponseStatuses.METHOD_NOT_ALLOWED, serverHeaders);
    httpResponse.headers().add(
        RtspHeaderNames.ALLOW,
        getAllowedMethodsList(sessionManager));
    httpResponse = RtspUtility.addNoContent(httpResponse);
    return httpResponse;
  }
  
  public RtspRecordServer(
      RtspStack rtspStack,
      RtspRecordSessionManagerFactory sessionManagerFactory) {
    // Uses the stack's own tracer.
    this(rtspStack, rtspStack.getRtspTracer(), sessionManagerFactory);
  }

  public RtspRecordServer(
      RtspStack rtspStack,
      RtspTracer rtspTracer,
      RtspRecordSessionManagerFactory sessionManagerFactory) {
    // All three collaborators are required; a null fails here instead of on the first event.
    if (rtspStack == null) {
      throw new IllegalArgumentException("Specify an RTSP stack");
    }
    if (rtspTracer == null) {
      throw new IllegalArgumentException("Specify an RTSP message tracer");
    }
    if (sessionManagerFactory == null) {
      throw new IllegalArgumentException("Specify an RTSP session manager factory");
    }
    this.rtspStack = rtspStack;
    this.rtspTracer = rtspTracer;
    serverHeaders = new DefaultHttpHeaders();
    serverHeaders.add(RtspHeaderNames.SERVER, "Acme Media Server");
    this.sessionManagerFactory = sessionManagerFactory;
    // Hashtable rejects null values, so a factory that returns null makes the put in
    // processConnect throw, and that method catches and logs it.
    sessionManagerMap = new Hashtable<>();
    requestLock = new Object();
  }

  @Override
  public void processRequest(RtspRequestEvent event) {
    synchronized (requestLock) {
      FullHttpRequest httpRequest = event.getRequest();
      rtspTracer.traceMessage(httpRequest);
  
      // Only RTSP/1.0 is accepted; any other version gets a 505 before any session lookup, and no
      // session manager is passed to the send listener.
      if (RtspVersions.RTSP_1_0.compareTo(httpRequest.protocolVersion()) != 0) {
        FullHttpResponse httpResponse = RtspUtility.getResponse(
            httpRequest, RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED, serverHeaders);
        rtspTracer.traceMessage(httpResponse);
        event.getTransaction().send(
            httpResponse,
            new SendAndNotifyListener(this));
        return;
      }
      
      // Default reply: it stays a 500 when no manager exists for the address or when the method
      // matches none of the branches below.
      FullHttpResponse httpResponse = RtspUtility.getResponse(
          httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR, serverHeaders);
  
      // Check for a session manager. If one is not found, error.
      InetSocketAddress remoteAddress = event.getTransaction().getRemoteAddress();
      // Managers are keyed by the transport's remote address, so a connection that never went
      // through processConnect finds nothing here.
      RtspRecordSessionManager sessionManager = sessionManagerMap.get(remoteAddress);
      if (sessionManager == null) {
        rtspTracer.traceMessage(httpResponse);
        event.getTransaction().send(
            httpResponse,
            new SendAndNotifyListener(this));
        return;
      }
      
      // Find the proper message handler.
      try {
        // DESCRIBE and PLAY are always rejected with 405, whatever the manager's flags say.
        if (httpRequest.method().equals(RtspMethods.DESCRIBE) ||
            httpRequest.method().equals(RtspMethods.PLAY)) {
          httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
        } else if (httpRequest.method().equals(RtspMethods.OPTIONS)) {
          // OPTIONS is answered here and never reaches the manager.
          httpResponse = RtspUtility.getBaseResponse(
              httpRequest, RtspResponseStatuses.OK, serverHeaders);
          httpResponse.headers().add(
              RtspHeaderNames.PUBLIC,
              getAllowedMethodsList(sessionManager));
          httpResponse = RtspUtility.addNoContent(httpResponse);
        } else {
          HttpHeaders httpHeaders = httpRequest.headers();
          String sid = httpHeaders.get(RtspHeaderNames.SESSION);
          // A SETUP without a Session header gets a fresh random id written into the request
          // itself, so the manager's processSetup sees it just like a client-supplied one.
          if (httpRequest.method().equals(RtspMethods.SETUP) && (sid == null)) {
            sid = UUID.randomUUID().toString();
            httpHeaders.add(RtspHeaderNames.SESSION, sid);
          }
          // A missing id fails with 400 only when the manager says this request needs one; the
          // check runs before any method branch, so no process call gets such a request.
          if ((sid == null) && sessionManager.isSessionMandatory(httpRequest)) {
            httpResponse = RtspUtility.getResponse(
                httpRequest, RtspResponseStatuses.BAD_REQUEST, serverHeaders);
          } else if (httpRequest.method().equals(RtspMethods.ANNOUNCE)) {
            // Each remaining method follows the same pattern: a false flag yields a 405, otherwise
            // the manager builds the response.
            if (!sessionManager.isAnnounceAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processAnnounce(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.SETUP)) {
            if (!sessionManager.isSetupAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processSetup(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.RECORD)) {
            if (!sessionManager.isRecordAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processRecord(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.PAUSE)) {
            if (!sessionManager.isPauseAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processPause(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.TEARDOWN)) {
            if (!sessionManager.isTeardownAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processTeardown(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.SET_PARAMETER)) {
            if (!sessionManager.isSetParameterAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processSetParameter(httpRequest);
            }
          } else if (httpRequest.method().equals(RtspMethods.GET_PARAMETER)) {
            if (!sessionManager.isGetParameterAllowed()) {
              httpResponse = getMethodNotAllowedResponse(sessionManager, httpRequest);
            } else {
              httpResponse = sessionManager.processGetParameter(httpRequest);
            }
          }
        }
      } catch (Throwable t) {
        // Any throwable from the manager, errors included, is logged and turned into a 500 for
        // this request.
        LogUtility.error(logger, remoteAddress.toString(), "Unexpected", t);
        httpResponse = RtspUtility.getResponse(
            httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR, serverHeaders);
      }
  
      // A manager may return null to send nothing. Otherwise the manager goes with this server to
      // the send listener, and processException accepts a manager as event user data.
      if (httpResponse != null) {
        rtspTracer.traceMessage(httpResponse);
        event.getTransaction().send(
            httpResponse,
            new SendAndNotifyListener(this, sessionManager));
      }
    }
  }
  
  @Override
  public void processResponse(RtspResponseEvent event) {
    synchronized (requestLock) {
      InetSocketAddress remoteAddress = event.getTransaction().getRemoteAddress();
      LogUtility.warn(logger, remoteAddress.toString(),
          "Unexpected RTSP response:\n" + event.getResponse().toString());
    }
  }

  @Override
  public void processInterleaved(RtspInterleavedEvent event) {
    synchronized (requestLock) {
      InetSocketAddress remoteAddress = event.getRemoteAddress();
      // Packets are forwarded with their channel number and raw bytes to the address's manager;
      // without a manager they are dropped with a warning, and manager failures are logged, not
      // passed on to the stack.
      RtspRecordSessionManager sessionManager = sessionManagerMap.get(remoteAddress);
      if (sessionManager == null) {
        LogUtility.warn(logger, remoteAddress.toString(),
            "No session manager to process interleaved data!?");
        return;
      }
      try {
        sessionManager.processInterleaved(
            remoteAddress,
            event.getChannel(),
            event.getPacketBytes());
      } catch (Throwable t) {
        logger.error("Unexpected", t);
      }
    }
  }
  
  @Override
  public void processConnect(RtspConnectionEvent event) {
    synchronized (requestLock) {
      InetSocketAddress remoteAddress = event.getRemoteAddress();
      // Each connection gets a fresh helper wired to this server as listener, the shared server
      // headers and the connection's server transaction; the factory then turns it into the
      // manager.
      RtspServerSessionHelper sessionHelper = new RtspServerSessionHelper(
          rtspStack, rtspTracer);
      sessionHelper.setListener(this);
      sessionHelper.setTrailingHeaders(serverHeaders);
      sessionHelper.setServerTransaction(event.getServerTransaction());
      try {
        RtspRecordSessionManager sessionManager = sessionManagerFactory.getSessionManager(sessionHelper);
        // The manager is mapped before its processConnect runs, so a throw there still leaves it
        // mapped until disconnect.
        sessionManagerMap.put(remoteAddress, sessionManager);
        if (logger.isDebugEnabled()) {
          LogUtility.debug(logger, event.getRemoteAddress().toString(),
              "Adopted RTSP session manager");
        }
        sessionManager.processConnect(event.getRemoteAddress());
      } catch (Throwable t) {
        LogUtility.error(logger, event.getRemoteAddress().toString(), "Unexpected", t);
      }
    }
  }
  
  @Override
  public void processDisconnect(RtspConnectionEvent event) {
    synchronized (requestLock) {
      InetSocketAddress remoteAddress = event.getRemoteAddress();
      // Removed first, so the address is unmapped even if the manager's processDisconnect throws.
      RtspRecordSessionManager sessionManager = sessionManagerMap.remove(
          remoteAddress);
      if (sessionManager == null) {
        LogUtility.warn(logger, event.getRemoteAddress().toString(),
            "No session manager!?");
        return;
      }
      try {
        sessionManager.processDisconnect(event.getRemoteAddress());
      } catch (Throwable t) {
        LogUtility.error(logger, event.getRemoteAddress().toString(), "Unexpected", t);
      }
      // Runs after processDisconnect, whether or not that call threw, so the helper no longer
      // holds the closed connection's transaction.
      sessionManager.getSessionHelper().setServerTransaction(null);
      if (logger.isDebugEnabled()) {
        LogUtility.debug(logger, event.getRemoteAddress().toString(),
            "Orphaned RTSP session manager");
      }
    }
  }
  
  @Override
  public void processIdle(RtspConnectionEvent event) {
  }
  
  @Override
  public void processException(RtspExceptionEvent event) {
    synchronized (requestLock) {
      RtspRecordSessionManager sessionManager = null;
      // User data may be the manager itself or a remote address to look up; anything else, or an
      // address that is no longer mapped, leaves the exception logged as unhandled.
      if (event.getUserData() instanceof RtspRecordSessionManager) {
        sessionManager = (RtspRecordSessionManager) event.getUserData();
      } else if (event.getUserData() instanceof InetSocketAddress) {
        InetSocketAddress isa = (InetSocketAddress) event.getUserData();
        sessionManager = sessionManagerMap.get(isa);
      } 
      
      if (sessionManager != null) {
        try {
          sessionManager.processException(event.getCause());
        } catch (Throwable t) {
          LogUtility.error(logger, "RTSP record server", "Unexpected", t);
        }
      } else {
        LogUtility.warn(logger, "RTSP play record", "Unhandled", event.getCause());
      } 
    }
  }
}
