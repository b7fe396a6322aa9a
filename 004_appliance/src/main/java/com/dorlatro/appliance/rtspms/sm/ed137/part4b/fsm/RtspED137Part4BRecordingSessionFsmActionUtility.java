/*
 * Provides the actions of the ED-137 Part 4B recording-session state machine: it builds RTSP
 * responses carrying a fixed set of trailing headers, parses call record data (CRD) bodies from
 * requests, and turns either a request or the cached CRDs into session metadata. The trailing
 * headers are built once in the constructor and reused for every response. Both
 * createSessionMetaData forms store their result in the shared fsmContext. The no-argument form
 * also reads crdCache and writes participantCache, so crdCache must hold at least one CRD before
 * it is called.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4b.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmActionUtility;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.protocol.ed137.ED137Exception;
import com.dorlatro.protocol.ed137.ED137RtspHeaderNames;
import com.dorlatro.protocol.ed137.part4b.ED137Part4BCallRecordData;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CXmlUtility;
import com.dorlatro.protocol.ed137.part4c.xml.CallRecordData;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.LogUtility;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RtspED137Part4BRecordingSessionFsmActionUtility
    extends FsmActionUtility<RtspED137Part4BRecordingSessionFsmContext> {

  private static Logger logger =
      LoggerFactory.getLogger(RtspED137Part4BRecordingSessionFsmActionUtility.class);

  /**
   * Value sent in the WG67 version trailing header of every response built here.
   */
  private final String RECORDER_01 = "recorder.01";

  private RtspRecordingSessionContext rsContext;
  /**
   * Built once per utility instance; both getResponse overloads pass this same header set.
   */
  private HttpHeaders ed137TrailingHeaders;


  public RtspED137Part4BRecordingSessionFsmActionUtility(
      RtspED137Part4BRecordingSessionFsmContext fsmContext) {
    super(fsmContext);

    rsContext = fsmContext.rsContext;

    ed137TrailingHeaders = new DefaultHttpHeaders();
    // The session helper's headers are copied first, so responses carry them plus the WG67 version
    // header.
    ed137TrailingHeaders.add(rsContext.rtspSessionHelper.getTrailingHeaders());
    ed137TrailingHeaders.add(ED137RtspHeaderNames.WG67_VERSION, RECORDER_01);
  }

  public HttpHeaders getTrailingHeaders() {
    return ed137TrailingHeaders;
  }

  public FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status) {
    return RtspUtility.getResponse(httpRequest, status, getTrailingHeaders());
  }

  public FullHttpResponse getResponse(
      FullHttpRequest httpRequest,
      HttpResponseStatus status,
      String contentType,
      ByteBuf content) {
    return RtspUtility.getResponse(
        httpRequest, status, getTrailingHeaders(), contentType, content);
  }

  /**
   * Returns a parsed CRD only when the body is non-empty and Content-Type is exactly
   * "application/x-crd+xml", decoding the body as US-ASCII. An empty body gives null silently. A
   * missing or different type, or a body the parser rejects, gives null after a warning.
   */
  public CallRecordData getCallRecordData(FullHttpRequest httpRequest) {
    ByteBuf cb = httpRequest.content();
    if (cb.isReadable()) {
      HttpHeaders httpHeaders = httpRequest.headers();
      String ct = httpHeaders.get(RtspHeaderNames.CONTENT_TYPE);
      if ("application/x-crd+xml".equals(ct)) {
        try {
          return ED137Part4CXmlUtility.getCallRecordData(cb.toString(CharsetUtil.US_ASCII));
        } catch (ED137Exception e) {
          LogUtility.warn(logger, fsmContext.sessionId, "Malformed ED-137/4B CRD", e);
          return null;
        }
      }
      LogUtility.warn(logger, fsmContext.sessionId, "Unsupported ED-137/4B CRD format: " + ct);
    }
    return null;
  }

  /**
   * Picks the start time of one CRD. For radio, the squelch time is used when squelch is set and
   * not OFF, otherwise the PTT time when PTT is set and not OFF. For telephone, the setup time is
   * used, else the connect time. It returns null when none of these applies or the CRD is neither
   * radio nor telephone.
   */
  public Date getCallStartTime(ED137Part4BCallRecordData ed137Crd) {
    if (ed137Crd.isRadioCall()) {
      if (ed137Crd.isSquSet() && !ed137Crd.getSqu().equals(ED137Part4BCallRecordData.SQU.OFF)) {
        return ed137Crd.getSquTime();
      } else if (ed137Crd.isPttSet() && !ed137Crd.getPtt().equals(ED137Part4BCallRecordData.PTT.OFF)) {
        return ed137Crd.getPttTime();
      }
    } else if (ed137Crd.isTelephoneCall()) {
      if (ed137Crd.isSetupTimeSet()) {
        return ed137Crd.getSetupTime();
      } else if (ed137Crd.isConnectTimeSet()) {
        return ed137Crd.getConnectTime();
      }
    }
    return null;
  }

  /**
   * The calling number wins whenever it is set. Without it, a telephone call yields null, and a
   * radio call falls back to the frequency id only when squelch is set.
   */
  public String getCallCalling(ED137Part4BCallRecordData ed137Crd) {
    if (ed137Crd.isCallingNrSet()) {
      return ed137Crd.getCallingNr();
    } else if ((ed137Crd.isTelephoneCall())) {
      // telephone calls have no fallback for the calling party
    } else if (ed137Crd.isRadioCall()) {
      if (ed137Crd.isSquSet() && ed137Crd.isFrequencyIdSet()) {
        return ed137Crd.getFrequencyId();
      }
    }
    return null;
  }

  /**
   * For telephone, the connected number is preferred, then the alerting number, then the called
   * number. For radio, the called number is used, else the frequency id, but only if PTT is set.
   */
  public String getCallCalled(ED137Part4BCallRecordData ed137Crd) {
    if (ed137Crd.isTelephoneCall()) {
      if (ed137Crd.isConnectedNrSet()) {
        return ed137Crd.getConnectedNr();
      } else if (ed137Crd.isAlertingNrSet()) {
        return ed137Crd.getAlertingNr();
      } else if (ed137Crd.isCalledNrSet()) {
        return ed137Crd.getCalledNr();
      }
    } else if (ed137Crd.isRadioCall()) {
      if (ed137Crd.isCalledNrSet()) {
        return ed137Crd.getCalledNr();
      } else if (ed137Crd.isPttSet()) {
        if (ed137Crd.isFrequencyIdSet()) {
          return ed137Crd.getFrequencyId();
        }
      }
    }
    return null;
  }

  /**
   * Builds metadata from the request alone. The start time comes from the Date header parsed as
   * RFC 5322, and stays at the current time if the header is absent or unparseable. The single
   * participant is the remote peer written as "host:port" and marked as originator.
   */
  public void createSessionMetaData(FullHttpRequest httpRequest) {
    HttpHeaders httpHeaders = httpRequest.headers();

    Date startDateTime = new Date();
    String d = httpHeaders.get(RtspHeaderNames.DATE);
    if (d != null) {
      SimpleDateFormat sdf = DateUtility.getSdfRFC5322();
      try {
        startDateTime = sdf.parse(d);
      } catch (ParseException e) {
        LogUtility.error(logger, fsmContext.sessionId, "Cannot parse Date header", e);
      }
    }

    SessionMetaData smd = new SessionMetaData();
    smd.setSessionId(fsmContext.sessionId);
    smd.setGroupId(fsmContext.groupId);
    smd.setStartDateTime(startDateTime);
    smd.setUnicast(Boolean.TRUE);
    smd.setMulticast(Boolean.FALSE);
    smd.setBroadcast(Boolean.FALSE);
    smd.setEmergency(Boolean.FALSE);

    InetSocketAddress isa = rsContext.rtspSessionHelper.getRemoteAddress();

    Participant p = new Participant();
    p.setJoinDateTime(startDateTime);
    p.setAddress(isa.getHostString() + ":" + isa.getPort());
    p.setDisplayName(isa.getHostString() + ":" + isa.getPort());
    p.setOriginator(Boolean.TRUE);
    p.setAsserted(Boolean.FALSE);
    List<Participant> participants = new ArrayList<Participant>();
    participants.add(p);
    smd.setParticipants(participants);

    fsmContext.sessionMetaData = smd;
  }

  /**
   * Builds metadata from every cached CRD and throws IllegalStateException on an empty cache. The
   * start time begins at the current time and is only ever lowered, so it is the earliest call
   * start found but never later than now. Calling and called come from the first CRD, in the order
   * the map returns its values, that yields a value; only telephone and radio CRDs count.
   */
  public void createSessionMetaData() {
    if (fsmContext.crdCache.isEmpty()) {
      throw new IllegalStateException();
    }
    Date startDateTime = new Date();
    ED137Part4BCallRecordData.Priority priority = ED137Part4BCallRecordData.Priority.NORMAL;
    String calling = null;
    String called = null;
    Collection<ED137Part4BCallRecordData> crdSet = fsmContext.crdCache.values();
    for (ED137Part4BCallRecordData ed137Crd : crdSet) {
      if (ed137Crd.isTelephoneCall() || ed137Crd.isRadioCall()) {
        Date callStartTime = getCallStartTime(ed137Crd);
        if (callStartTime != null && callStartTime.getTime() < startDateTime.getTime()) {
          startDateTime = callStartTime;
        }
        // An explicit priority replaces NORMAL only once; after that, only PTT states change it.
        // Example: CRD A sets priority URGENT. CRD B also has a priority, but the current value is
        // no longer NORMAL, so its PTT is checked instead, and ON_EMERGENCY gives EMERGENCY. A
        // later ON_PRIORITY PTT would set URGENT again.
        if (ed137Crd.isPrioritySet() && priority.equals(ED137Part4BCallRecordData.Priority.NORMAL)) {
          priority = ed137Crd.getPriority();
        } else if (ed137Crd.isPttSet()) {
          switch (ed137Crd.getPtt()) {
            case ON_EMERGENCY:
              priority = ED137Part4BCallRecordData.Priority.EMERGENCY;
              break;
            case ON_PRIORITY:
              priority = ED137Part4BCallRecordData.Priority.URGENT;
              break;
            default:
          }
        }
        if (calling == null) {
          calling = getCallCalling(ed137Crd);
        }
        if (called == null) {
          called = getCallCalled(ed137Crd);
        }
      }
    }
    if (calling != null) {
      // Each party found is stored with count 1, replacing any count already held under that key.
      fsmContext.participantCache.put(calling, Integer.valueOf(1));
      if (logger.isDebugEnabled()) {
        LogUtility.debug(
            logger, fsmContext.sessionId, "Add to cache participant: " + calling + ", cnt=1");
      }
    }
    if (called != null) {
      fsmContext.participantCache.put(called, Integer.valueOf(1));
      if (logger.isDebugEnabled()) {
        LogUtility.debug(
            logger, fsmContext.sessionId, "Add to cache participant: " + called + ", cnt=1");
      }
    }

    SessionMetaData smd = new SessionMetaData();
    smd.setSessionId(fsmContext.sessionId);
    smd.setGroupId(fsmContext.groupId);
    smd.setStartDateTime(startDateTime);
    smd.setUnicast(Boolean.TRUE);
    smd.setMulticast(Boolean.FALSE);
    smd.setBroadcast(Boolean.FALSE);
    // The emergency flag is true for either URGENT or EMERGENCY.
    smd.setEmergency(
        priority.equals(ED137Part4BCallRecordData.Priority.URGENT)
            || priority.equals(ED137Part4BCallRecordData.Priority.EMERGENCY));

    List<Participant> participants = new ArrayList<Participant>();
    if (calling != null) {
      Participant p = new Participant();
      p.setJoinDateTime(smd.getStartDateTime());
      p.setAddress(calling);
      p.setDisplayName(calling);
      p.setOriginator(Boolean.TRUE);
      p.setAsserted(Boolean.FALSE);
      participants.add(p);
    }
    if (called != null) {
      Participant p = new Participant();
      p.setJoinDateTime(smd.getStartDateTime());
      p.setAddress(called);
      p.setDisplayName(called);
      p.setOriginator(Boolean.FALSE);
      p.setAsserted(Boolean.FALSE);
      participants.add(p);
    }

    // When neither party is found, the participant list is left unset rather than set to an empty
    // list.
    if (!participants.isEmpty()) {
      smd.setParticipants(participants);
    }

    fsmContext.sessionMetaData = smd;
  }
}
