/*
 * Provides the helpers that an ED-137 part 4C recording session state machine uses to answer RTSP
 * requests, read call record data (CRD) and build session metadata. Every response it builds
 * carries one shared set of trailing headers, made up of the session helper's own trailing headers
 * plus a WG67 version header. CRDs are parsed from XML request bodies. Session metadata is built
 * in one of two ways. One way uses only the request's Date header and the remote peer address. The
 * other uses the CRDs in the context's crdCache, where the first telephone or radio call record
 * fixes start time, priority and parties, and the other records fill any side left empty. Both
 * ways replace fsmContext.sessionMetaData.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmActionUtility;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.protocol.ed137.ED137Exception;
import com.dorlatro.protocol.ed137.ED137RtspHeaderNames;
import com.dorlatro.protocol.ed137.part4c.ED137Part4CCallRecordData;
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

class RtspED137Part4CRecordingSessionFsmActionUtility extends FsmActionUtility<RtspED137Part4CRecordingSessionFsmContext> {
    private static Logger logger = LoggerFactory.getLogger(RtspED137Part4CRecordingSessionFsmActionUtility.class);
    private final String RECORDER_02 = "recorder.02";

    private RtspRecordingSessionContext rsContext;

    /**
     * Built once in the constructor and returned as the same instance by getTrailingHeaders, so a
     * change made through that getter shows up in every later response.
     */
    private HttpHeaders ed137TrailingHeaders;

    public RtspED137Part4CRecordingSessionFsmActionUtility(RtspED137Part4CRecordingSessionFsmContext fsmContext) {
        super(fsmContext);

        // fsmContext.rsContext must already be assigned, because the next lines dereference it to
        // copy the session helper's trailing headers.
        this.rsContext = fsmContext.rsContext;
        this.ed137TrailingHeaders = new DefaultHttpHeaders();
        this.ed137TrailingHeaders.add(rsContext.rtspSessionHelper.getTrailingHeaders());
        this.ed137TrailingHeaders.add(ED137RtspHeaderNames.WG67_VERSION, RECORDER_02);
    }

    public HttpHeaders getTrailingHeaders() {
        return ed137TrailingHeaders;
    }

    public FullHttpResponse getResponse(FullHttpRequest httpRequest, HttpResponseStatus status) {
        return RtspUtility.getResponse(httpRequest, status, getTrailingHeaders());
    }

    public FullHttpResponse getResponse(FullHttpRequest httpRequest, 
            HttpResponseStatus status, String contentType, ByteBuf content) {
        
        return RtspUtility.getResponse(httpRequest, status, getTrailingHeaders(),
                contentType, content);
    }

    /**
     * Returns null in three cases: the body is empty, the Content-Type is not exactly
     * application/x-crd+xml (a warning is logged), or parsing throws ED137Exception (a warning is
     * logged). The match is a case-sensitive equals, so a value with parameters appended is
     * treated as unsupported. The body is decoded as US-ASCII.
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
                    LogUtility.warn(logger, fsmContext.sessionId, 
                            "Malformed ED-137/4C CRD", e);
                    return null;
                }
            } else {
                LogUtility.warn(logger, fsmContext.sessionId, 
                        "Unsupported ED-137/4C CRD format: "+ct);
            }
        }
        return null;
    }

    /**
     * For a radio call, the squelch time is used when squelch is set and not OFF, otherwise the
     * PTT time when PTT is set and not OFF. For a telephone call, the setup time is used, else the
     * connect time. Anything else yields null. For example, a radio CRD with SQU OFF and PTT on
     * returns the PTT time.
     */
    public Date getCallStartTime(ED137Part4CCallRecordData ed137Crd) {
        if (ed137Crd.isRadioCall()) {
            if (ed137Crd.isSquSet() && 
                    !ed137Crd.getSqu().equals(ED137Part4CCallRecordData.SQU.OFF)) {
                return ed137Crd.getSquTime();
            } else if (ed137Crd.isPttSet() && 
                    !ed137Crd.getPtt().equals(ED137Part4CCallRecordData.PTT.OFF)) {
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
     * Uses the Calling Nr. when it is set. Otherwise, for a radio call, squelch means the
     * frequency id is the caller and PTT without squelch means the client id is. Squelch is
     * checked first, so a CRD with squelch set but no frequency id returns null even when PTT and
     * a client id are present.
     */
    public String getCallCalling(ED137Part4CCallRecordData ed137Crd) {
        if (ed137Crd.isCallingNrSet()) {
            return ed137Crd.getCallingNr();
        } else {
            if (ed137Crd.isTelephoneCall()) {
                /*
                 * A telephone call without a Calling Nr. has no known
                 * originating number.
                 */
            } else if (ed137Crd.isRadioCall()) {
                if (ed137Crd.isSquSet()) {
                    if (ed137Crd.isFrequencyIdSet()) {
                        return ed137Crd.getFrequencyId();
                    }
                } else if (ed137Crd.isPttSet() && ed137Crd.isClientIdSet()) {
                    return ed137Crd.getClientId();
                }
            }
        }
        return null;
    }

    /**
     * This is the mirror of getCallCalling for radio: squelch gives the client id and PTT gives
     * the frequency id. For a telephone call, a Connected Nr. or Alerting Nr. overrides the Called
     * Nr. For example, a call with Called Nr. and Alerting Nr. but no Connected Nr. returns the
     * Alerting Nr.
     */
    public String getCallCalled(ED137Part4CCallRecordData ed137Crd) {
        if (ed137Crd.isCalledNrSet()) {
            if (ed137Crd.isTelephoneCall()) {
                /*
                 * Connected Nr. and Alerting Nr. are assumed to be mutually
                 * exclusive; the Connected Nr. is preferred when present.
                 */
                if (ed137Crd.isConnectedNrSet()) {
                    return ed137Crd.getConnectedNr();
                } else if (ed137Crd.isAlertingNrSet()) {
                    return ed137Crd.getAlertingNr();
                }
            }
            // Reached for any non-telephone CRD with a Called Nr., or for a telephone CRD that has
            // neither a Connected Nr. nor an Alerting Nr.
            return ed137Crd.getCalledNr();
        } else {
            if (ed137Crd.isTelephoneCall()) {
                if (ed137Crd.isConnectedNrSet()) {
                    return ed137Crd.getConnectedNr();
                } else if (ed137Crd.isAlertingNrSet()) {
                    return ed137Crd.getAlertingNr();
                }
            } else if (ed137Crd.isRadioCall()) {
                if (ed137Crd.isSquSet()) {
                    if (ed137Crd.isClientIdSet()) {
                        return ed137Crd.getClientId();
                    }
                } else if (ed137Crd.isPttSet() && ed137Crd.isFrequencyIdSet()) {
                    return ed137Crd.getFrequencyId();
                }
            }
        }
        return null;
    }

    /**
     * Builds metadata from the request alone, with a single originator participant named host:port
     * of the remote peer. It leaves participantCache untouched.
     */
    public void createSessionMetaData(FullHttpRequest httpRequest) {
        HttpHeaders httpHeaders = httpRequest.headers();

        // The current time is the fallback when the Date header is absent or cannot be parsed as
        // RFC 5322; a parse failure is logged and then ignored.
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
        p.setAddress(isa.getHostString()+":"+isa.getPort());
        p.setDisplayName(isa.getHostString()+":"+isa.getPort());
        p.setOriginator(Boolean.TRUE);
        p.setAsserted(Boolean.FALSE);
        List<Participant> participants = new ArrayList<Participant>();
        participants.add(p);
        smd.setParticipants(participants);

        fsmContext.sessionMetaData = smd;
    }

    /**
     * Requires a non-empty crdCache, otherwise it throws IllegalStateException. It also puts every
     * participant found into participantCache.
     */
    public void createSessionMetaData() {
        if (fsmContext.crdCache.isEmpty()) {
            throw new IllegalStateException();
        }

        // Starts at now, so a call start time is taken only when it is earlier than now; a later
        // start time leaves now in place.
        Date startDateTime = new Date();
        ED137Part4CCallRecordData.Priority priority = ED137Part4CCallRecordData.Priority.NORMAL;

        List<String> calling = new ArrayList<String>();
        List<String> called = new ArrayList<String>();

        ED137Part4CCallRecordData ed137CallCrd = null;
        Collection<ED137Part4CCallRecordData> crdSet = fsmContext.crdCache.values();

        // The break below stops after the first telephone or radio CRD in crdSet's iteration
        // order, so only that record contributes start time, priority and the first calling and
        // called entries.
        for (ED137Part4CCallRecordData ed137Crd : crdSet) {
            if (ed137Crd.isTelephoneCall() || ed137Crd.isRadioCall()) {
                Date callStartTime = getCallStartTime(ed137Crd);
                if (callStartTime != null && callStartTime.getTime() < startDateTime.getTime()) {
                    startDateTime = callStartTime;
                }
    
                // Priority is still NORMAL at this point, so an explicit priority always wins and
                // PTT is consulted only when no priority is set. ON_EMERGENCY maps to EMERGENCY
                // and ON_PRIORITY maps to URGENT.
                if (ed137Crd.isPrioritySet() && priority.equals(ED137Part4CCallRecordData.Priority.NORMAL)) {
                    priority = ed137Crd.getPriority();
                } else if (ed137Crd.isPttSet()) {
                    switch (ed137Crd.getPtt()) {
                    case ON_EMERGENCY:
                        priority = ED137Part4CCallRecordData.Priority.EMERGENCY;
                        break;
                    case ON_PRIORITY:
                        priority = ED137Part4CCallRecordData.Priority.URGENT;
                        break;
                    default:
                        break;
                    }
                }

                String c = getCallCalling(ed137Crd);
                if (c != null) {
                    calling.add(c);
                }

                c = getCallCalled(ed137Crd);
                if (c != null) {
                    called.add(c);
                }
        
                // The kept call record decides below which fill-in strategy applies; if no call
                // record exists, both lists stay empty.
                ed137CallCrd = ed137Crd;
                break;
            }
        }

        // PTT is tested before squelch, so a call record with both set takes this transmit branch.
        // Empty sides are filled from non-call CRDs, and duplicates are skipped.
        if (ed137CallCrd != null && ed137CallCrd.isPttSet()) {
            if (called.isEmpty()) {
                for (ED137Part4CCallRecordData ed137Crd : crdSet) {
                    if (!ed137Crd.isTelephoneCall() && !ed137Crd.isRadioCall()) {
                        // Only records with access mode TX or TXRX can supply a called party; for
                        // them the called value is preferred over the calling value.
                        if (ed137Crd.isRadioAccessModeSet() && 
                                (ed137Crd.getRadioAccessMode() == ED137Part4CCallRecordData.RadioAccessMode.TX || 
                                ed137Crd.getRadioAccessMode() == ED137Part4CCallRecordData.RadioAccessMode.TXRX)) {

                            String c = getCallCalled(ed137Crd);
                            if (c == null) {
                                c = getCallCalling(ed137Crd);
                            }
                
                            if (c != null && !called.contains(c)) {
                                called.add(c);
                            }
                        }
                    }
                }
            }

            if (calling.isEmpty()) {
                for (ED137Part4CCallRecordData ed137Crd : crdSet) {
                    if (!ed137Crd.isTelephoneCall() && !ed137Crd.isRadioCall()) {
                        // No access-mode filter or isClientIdSet check applies here; a null client
                        // id is simply skipped.
                        String c = ed137Crd.getClientId();
                        if (c != null && !calling.contains(c)) {
                            calling.add(c);
                        }
                    }
                }
            }
        } else if (ed137CallCrd != null && ed137CallCrd.isSquSet()) {
            if (calling.isEmpty()) {
                for (ED137Part4CCallRecordData ed137Crd : crdSet) {
                    if (!ed137Crd.isTelephoneCall() && !ed137Crd.isRadioCall()) {
                        if (ed137Crd.isRadioAccessModeSet() && 
                                (ed137Crd.getRadioAccessMode() == ED137Part4CCallRecordData.RadioAccessMode.RX || 
                                ed137Crd.getRadioAccessMode() == ED137Part4CCallRecordData.RadioAccessMode.TXRX)) {
	                        String c = getCallCalling(ed137Crd);
	                        if (c == null) {
	                            c = getCallCalled(ed137Crd);
	                        }
	            
	                        if (c != null && !calling.contains(c)) {
	                            calling.add(c);
	                        }
                        }
                    }
                }
            }

            if (called.isEmpty()) {
                for (ED137Part4CCallRecordData ed137Crd : crdSet) {
                    if (!ed137Crd.isTelephoneCall() && !ed137Crd.isRadioCall()) {
                        String c = null;
                        if (ed137Crd.isClientIdSet()) {
                            c = ed137Crd.getClientId();
                        } else if (ed137Crd.isFrequencyIdSet()) {
                            c = ed137Crd.getFrequencyId();
                        }
                        if (c != null && !called.contains(c)) {
                            called.add(c);
                        }
                    }
                }
            }
        }

        // Each participant gets the value 1; a string present in both lists is put twice and still
        // ends at 1.
        for (String c : calling) {
            fsmContext.participantCache.put(c, 1);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId,
                        "Add to cache participant: "+c+", cnt=1");
            }
        }

        for (String c : called) {
            fsmContext.participantCache.put(c, 1);
            if (logger.isDebugEnabled()) {
                LogUtility.debug(logger, fsmContext.sessionId,
                        "Add to cache participant: "+c+", cnt=1");
            }
        }

        SessionMetaData smd = new SessionMetaData();
        smd.setSessionId(fsmContext.sessionId);
        smd.setGroupId(fsmContext.groupId);
        smd.setStartDateTime(startDateTime);
        smd.setUnicast(Boolean.TRUE);
        smd.setMulticast(Boolean.FALSE);
        smd.setBroadcast(Boolean.FALSE);
        // The emergency flag is true only for URGENT or EMERGENCY; for example, PTT ON_PRIORITY
        // with no explicit priority gives URGENT and so true.
        smd.setEmergency(priority.equals(ED137Part4CCallRecordData.Priority.URGENT)
                || priority.equals(ED137Part4CCallRecordData.Priority.EMERGENCY));

        List<Participant> participants = new ArrayList<Participant>();
        for (String c : calling) {
            Participant p = new Participant();
            // Every participant joins at the session start time chosen above.
            p.setJoinDateTime(smd.getStartDateTime());
            p.setAddress(c);
            p.setDisplayName(c);
            p.setOriginator(Boolean.TRUE);
            p.setAsserted(Boolean.FALSE);
            participants.add(p);
        }
        for (String c : called) {
            Participant p = new Participant();
            p.setJoinDateTime(smd.getStartDateTime());
            p.setAddress(c);
            p.setDisplayName(c);
            p.setOriginator(Boolean.FALSE);
            p.setAsserted(Boolean.FALSE);
            participants.add(p);
        }

        // When no participant is found, the participant list is left unset, whereas the
        // request-based variant always sets one.
        if (!participants.isEmpty()) {
            smd.setParticipants(participants);
        }

        fsmContext.sessionMetaData = smd;
    }
}
