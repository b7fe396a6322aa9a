/*
 * Handles an RTSP SETUP request for a recording session. It adopts the request's Session header as
 * the session and group ID, finds the SDP media description that matches the request URI, then
 * tries the comma-separated Transport header candidates in order and takes the first one it can
 * serve. A served candidate stores a 200 response in the shared FSM context, along with the RTP
 * resources it needs: either an interleaved channel and IPC stream, or a stream factory plus
 * either a UDP stream opened now or a submitted TCP connect activity. Failure paths store a 400,
 * 461 or 500 response and go through fail, which first reports the session terminated with an
 * internal-error reason.
 */
package com.dorlatro.appliance.rtspms.sm.ed137.part4c.fsm;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionContext;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;

import java.io.IOException;

import javax.sdp.MediaDescription;
import javax.sdp.SdpException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pass/fail FSM action driven by the SETUP request; the active transition given to the constructor
 * is the normal pass result.
 */
class OnRtspSetupAction extends FsmPassFailAction<FullHttpRequest> {

    private static Logger logger = LoggerFactory.getLogger(OnRtspSetupAction.class);

    /**
     * Shared session state; this action writes the new session ID, the chosen RTP resources and
     * the response to send into it.
     */
    private RtspED137Part4CRecordingSessionFsmContext fsmContext;
    private RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility;
    /**
     * Taken from fsmContext at construction; supplies the SDP helper, the session SDP, the
     * aggregate control URI and the interleaved channel allocator.
     */
    private RtspRecordingSessionContext rsContext;
    /**
     * Pass result used instead of the active transition when a TCP transport must first be
     * connected.
     */
    private FsmTransition connectingTransition;

    public OnRtspSetupAction(RtspED137Part4CRecordingSessionFsmContext fsmContext,
            RtspED137Part4CRecordingSessionFsmActionUtility fsmActionUtility, FsmTransition connectingTransition,
            FsmTransition activeTransition, FsmTransition failTransition) {
        // activeTransition becomes the default pass result and failTransition the result of
        // fail().
        super(activeTransition, failTransition);
        this.fsmContext = fsmContext;
        this.fsmActionUtility = fsmActionUtility;
        this.rsContext = fsmContext.rsContext;
        this.connectingTransition = connectingTransition;
    }

    @Override
    protected FsmTransition fail(FullHttpRequest httpRequest) {
        // The termination notice uses INTERNAL_ERROR on every failure, even when the stored
        // response is 400 or 461; the base class then supplies the fail transition.
        NotifyTerminatedAction notifyAction = new NotifyTerminatedAction(fsmContext);
        notifyAction.setEndReason(SessionEndReason.INTERNAL_ERROR);
        notifyAction.execute();
        return super.fail(httpRequest);
    }

    @Override
    public FsmTransition execute(FullHttpRequest httpRequest) {
        HttpHeaders httpHeaders = httpRequest.headers();
        // Grab the RTSP session ID, it's now important
        String rtspSessionId = httpHeaders.get(RtspHeaderNames.SESSION);
        // This debug line is still tagged with the previous session ID, because the switch happens
        // after it.
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, fsmContext.sessionId,
                    "Switching to session ID: " + rtspSessionId);
        }
        // Session and group ID both become the client's Session header value; without that header
        // netty's get returns null, and both become null.
        fsmContext.sessionId = rtspSessionId;
        fsmContext.groupId = rtspSessionId;
        fsmContext.sessionMetaData.setSessionId(fsmContext.sessionId);
        fsmContext.sessionMetaData.setGroupId(fsmContext.groupId);

        // Checked first, because the transport loop below splits this header value without a null
        // check.
        if (!httpHeaders.contains(RtspHeaderNames.TRANSPORT)) {
            LogUtility.error(logger, fsmContext.sessionId, "Missing Transport header in request");
            fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                    RtspResponseStatuses.BAD_REQUEST);
            return fail(httpRequest);
        }

        // Get the media description for the request URI
        MediaDescription mediaDescription = null;
        // The media description is looked up by the request URI relative to the aggregate control
        // URI; a parse error is treated the same as no match.
        try {
            mediaDescription = rsContext.sdpHelper.getMediaDescription(rsContext.mediaSd,
                    rsContext.aggregateControlUri, httpRequest.uri());
        } catch (SdpException e) {
            LogUtility.error(logger, fsmContext.sessionId, "Invalid media description for session", e);
            mediaDescription = null;
        }
        // A thrown SdpException and a null lookup both end here with 400 Bad Request.
        if (mediaDescription == null) {
            LogUtility.error(logger, fsmContext.sessionId,
                    "Cannot determine media description for control URI: " + httpRequest.uri().toString());
            fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                    RtspResponseStatuses.BAD_REQUEST);
            return fail(httpRequest);
        }

        // We need to select from the list of transports.  We insist on:
        // (1) an RTP/AVP/{UDP|TCP} profile, (2) transmission mode, (3) a supported
        // connection mode.
        String[] transports = httpHeaders.get(RtspHeaderNames.TRANSPORT).split(",");
// Candidates are tried in the client's order. continue PARSE_TRANSPORTS moves to the next
// candidate, and so do the unlabelled continue statements below, because the parameter loop has
// already ended when they run.
PARSE_TRANSPORTS:
        for (String t : transports) {
            // Substring filter applied before parsing. The candidate must begin with one of the
            // three profile prefixes and mention unicast or interleaved. It must either have no
            // mode or mention RECORD, and must not mention append. The matches are case sensitive
            // and can occur anywhere in the candidate.
            if ((t.startsWith("RTP/AVP/UDP;") || t.startsWith("RTP/AVP/TCP;") || t.startsWith("RTP/AVP;")) &&
                    (t.indexOf("unicast") >= 0 || t.indexOf("interleaved") >= 0) &&
                    (t.indexOf("mode") < 0  || t.indexOf("RECORD") >= 0) &&
                    t.indexOf("append") < 0) {
                // Defaults for one candidate: -1 marks a channel or port that was not given, setup
                // counts as active when absent, and the profile echoed back defaults to plain
                // RTP/AVP.
                boolean isTcp = false;
                boolean isInterleaved = false;
                int interleavedRtp = -1;
                int interleavedRtcp = -1;
                int clientPortRtp = -1;
                int clientPortRtcp = -1;
                int destPortRtp = -1;
                int destPortRtcp = -1;
                boolean isSetupActive = true;
                String echoProfile = "RTP/AVP";
                String echoDestAddr = ":9";
                String[] tParams = t.split(";");
                for (String p : tParams) {
                    // The profile token decides TCP versus UDP and is echoed verbatim in the
                    // response.
                    if (p.startsWith("RTP/AVP")) {
                        isTcp = p.indexOf("TCP") >= 0;
                        echoProfile = p;
                    } else if (p.startsWith("interleaved")) {
                        isInterleaved = true;
                        String v = p.substring(p.indexOf("=") + 1);
                        String c = v;
                        if (c.indexOf('-') >= 0) {
                            c = c.substring(0, c.indexOf('-'));
                        }
                        try {
                            interleavedRtp = Integer.parseInt(c);
                        } catch (NumberFormatException e) {
                            LogUtility.warn(logger, fsmContext.sessionId,
                                    "Ignoring bad RTP interleaved channel ID: " + p);
                        }
                        c = v;
                        if (c.indexOf('-') >= 0) {
                            c = c.substring(c.indexOf('-') + 1);
                            try {
                                interleavedRtcp = Integer.parseInt(c);
                            } catch (NumberFormatException e) {
                                LogUtility.warn(logger, fsmContext.sessionId,
                                        "Ignoring bad RTCP interleaved channel ID: " + p);
                            }
                        }
                    } else if (p.startsWith("client_port")) {
                        String v = p.substring(p.indexOf("=") + 1);
                        String c = v;
                        if (c.indexOf('-') >= 0) {
                            c = c.substring(0, c.indexOf('-'));
                        }
                        try {
                            clientPortRtp = Integer.parseInt(c);
                        } catch (NumberFormatException e) {
                            LogUtility.warn(logger, fsmContext.sessionId,
                                    "Ignoring bad RTP port: " + p);
                        }
                        c = v;
                        if (c.indexOf('-') >= 0) {
                            c = c.substring(c.indexOf('-') + 1);
                            try {
                                clientPortRtcp = Integer.parseInt(c);
                            } catch (NumberFormatException e) {
                                LogUtility.warn(logger, fsmContext.sessionId,
                                        "Ignoring bad RTCP port: " + p);
                            }
                        }
                    } else if (p.startsWith("dest_addr")) {
                        // The value holds one or two quoted host:port items separated by '/'. Each
                        // port is read from after the first ':' up to, but not including, the last
                        // character, which drops the closing quote; dest_addr=":6000" gives 6000.
                        // The whole parameter is kept for echoing.
                        String v = p.substring(p.indexOf("=") + 1);
                        String[] daParts = v.split("/");
                        String c = daParts[0].substring(daParts[0].indexOf(':') + 1, daParts[0].length() - 1);
                        try {
                            destPortRtp = Integer.parseInt(c);
                        } catch (NumberFormatException e) {
                            LogUtility.warn(logger, fsmContext.sessionId,
                                    "Ignoring bad RTP destination address: " + p);
                        }
                        if (daParts.length >= 2) {
                            c = daParts[1].substring(daParts[1].indexOf(':') + 1, daParts[1].length() - 1);
                            try {
                                destPortRtcp = Integer.parseInt(c);
                            } catch (NumberFormatException e) {
                                LogUtility.warn(logger, fsmContext.sessionId,
                                        "Ignoring bad RTP destination address: " + p);
                            }
                        }
                        echoDestAddr = p;
                    } else if (p.startsWith("setup")) {
                        // Only active or actpass accept the candidate; any other value, such as
                        // passive, makes it fail the check below.
                        String v = p.substring(p.indexOf("=") + 1);
                        isSetupActive = "active".equals(v) || "actpass".equals(v);
                    }
                }
                // We expect to be in server mode, so we want the setup=active, and
                // we won't use RTCP, so no RTCP port or channel may be requested.
                if (((isTcp || !isInterleaved) && isSetupActive) &&
                        !(isInterleaved && interleavedRtcp >= 0 || !isInterleaved && clientPortRtcp >= 0 ||
                                !isInterleaved && destPortRtcp >= 0)) {
                    // The one media description is rewritten for every candidate that reaches this
                    // point, so a later candidate overwrites the protocol, connection and port set
                    // for an earlier rejected one.
                    try {
                        mediaDescription.getMedia().setProtocol(isTcp ? "RTP/AVP/TCP" : "RTP/AVP/UDP");
                        // When the media level has no connection line, the session-level
                        // connection is copied in.
                        if (mediaDescription.getConnection() == null) {
                            mediaDescription.setConnection(rsContext.mediaSd.getConnection());
                        }
                        // Port 0 remains for interleaved transports, and when the only port given
                        // is the discard port 9.
                        mediaDescription.getMedia().setMediaPort(0);
                        // Without interleaving, use the client's port, or its destination
                        // port unless that is the discard port 9.
                        if (!isInterleaved) {
                            if (clientPortRtp >= 0) {
                                mediaDescription.getMedia().setMediaPort(clientPortRtp);
                            } else if (destPortRtp >= 0 && destPortRtp != 9) {
                                mediaDescription.getMedia().setMediaPort(destPortRtp);
                            }
                        }
                    } catch (SdpException e) {
                        continue PARSE_TRANSPORTS;
                    }
                    // A requested RTP channel is passed to the allocator, otherwise the allocator
                    // picks one; a negative result means no channel is free.
                    if (isInterleaved) {
                        if (interleavedRtp >= 0) {
                            fsmContext.rtpChannelId = rsContext.rtspInterleavedChannelAllocator.get(
                                    interleavedRtp);
                        } else {
                            fsmContext.rtpChannelId = rsContext.rtspInterleavedChannelAllocator.get();
                        }
                        if (fsmContext.rtpChannelId >= 0) {
                            if (logger.isDebugEnabled()) {
                                LogUtility.debug(logger, fsmContext.sessionId,
                                        "Acquired interleaved RTP channel " + fsmContext.rtpChannelId);
                            }
                            try {
                                fsmContext.rtpIpcStream = rsContext.sdpHelper.getRtpAudioIpcStream(
                                        mediaDescription);
                                // Without an IPC stream for this media, the channel goes back to
                                // the allocator and the ID is reset to -1, so no channel stays
                                // held while the next candidate is tried.
                                if (fsmContext.rtpIpcStream == null) {
                                    rsContext.rtspInterleavedChannelAllocator.put(fsmContext.rtpChannelId);
                                    if (logger.isDebugEnabled()) {
                                        LogUtility.debug(logger, fsmContext.sessionId,
                                                "Released interleaved RTP channel " + fsmContext.rtpChannelId);
                                    }
                                    fsmContext.rtpChannelId = -1;
                                    continue PARSE_TRANSPORTS;
                                }
                                // The reply names the channel actually held, with the client's own
                                // profile token; pass leads to the active transition.
                                FullHttpResponse httpResponse = RtspUtility.getBaseResponse(httpRequest,
                                        RtspResponseStatuses.OK);
                                httpResponse.headers().add(RtspHeaderNames.TRANSPORT,
                                        echoProfile + ";interleaved=" + fsmContext.rtpChannelId);
                                httpResponse.headers().add(fsmActionUtility.getTrailingHeaders());
                                httpResponse = RtspUtility.addNoContent(httpResponse);
                                fsmContext.rtspResponse = httpResponse;
                                return pass(httpRequest);
                            } catch (SdpException e) {
                                // Same release as in the null-stream case, so an SDP error also
                                // leaves no channel held.
                                rsContext.rtspInterleavedChannelAllocator.put(fsmContext.rtpChannelId);
                                if (logger.isDebugEnabled()) {
                                    LogUtility.debug(logger, fsmContext.sessionId,
                                            "Released interleaved RTP channel " + fsmContext.rtpChannelId);
                                }
                                fsmContext.rtpChannelId = -1;
                                continue PARSE_TRANSPORTS;
                            }
                        } else {
                            // With no free channel this candidate falls through and the loop tries
                            // the next one, rather than failing at once.
                            LogUtility.warn(logger, fsmContext.sessionId,
                                    "All interleaved channel IDs are in use");
                        }
                    } else if (clientPortRtp >= 0) {
                        // Get the stream factory and be certain that it can generate
                        // the ports that we need.
                        try {
                            // Non-interleaved with a client port. A null factory or an
                            // SdpException moves on to the next candidate.
                            fsmContext.rtpAvpStreamFactory = rsContext.sdpHelper.getRtpAvpStreamFactory(
                                    mediaDescription);
                            if (fsmContext.rtpAvpStreamFactory == null) {
                                continue;
                            }
                            // The local RTP socket port is mapped to its externally visible value
                            // before it goes into server_port. For example, client_port=5000
                            // yields the profile, then ;unicast;client_port=5000;server_port= and
                            // that external port.
                            int rtpPort = rsContext.sdpHelper.externaliseMediaPort(
                                    fsmContext.rtpAvpStreamFactory.getRtpSocketAddress().getPort());
                            FullHttpResponse httpResponse = RtspUtility.getBaseResponse(httpRequest,
                                    RtspResponseStatuses.OK);
                            httpResponse.headers().add(RtspHeaderNames.TRANSPORT,
                                    echoProfile + ";unicast;client_port=" + clientPortRtp +
                                    ";server_port=" + rtpPort);
                            httpResponse.headers().add(fsmActionUtility.getTrailingHeaders());
                            httpResponse = RtspUtility.addNoContent(httpResponse);
                            // UDP gets its stream now; TCP has to wait for the
                            // connection to be made by an RTP connect activity.
                            if (!isTcp) {
                                try {
                                    // If the UDP stream cannot be opened the candidate is dropped,
                                    // but the factory already stored in the context is left there.
                                    fsmContext.rtpAvpStream = fsmContext.rtpAvpStreamFactory.getRtpAvpStream();
                                } catch (IOException e) {
                                    LogUtility.warn(logger, fsmContext.rtpAvpStreamFactory.getRtpSocketAddress().toString(),
                                            "Cannot get RTP channel", e);
                                    continue PARSE_TRANSPORTS;
                                }
                                fsmContext.rtspResponse = httpResponse;
                            } else {
                                // pass() now yields the connecting transition. The response goes
                                // to the connect activity, and the context's copy is cleared, so
                                // the activity holds the only one. The future is kept in the
                                // context.
                                setPassTransition(connectingTransition);
                                RtpConnectActivity activity = new RtpConnectActivity(fsmContext,
                                        httpResponse);
                                fsmContext.rtpConnectFuture = fsmContext.fsmActivityExecutor.submit(activity);
                                fsmContext.rtspResponse = null;
                            }
                            return pass(httpRequest);
                        } catch (SdpException e) {
                            continue;
                        }
                    } else if (destPortRtp >= 0) {
                        // Destination-address case, with no client port. It uses the same factory
                        // and error handling as the client-port case, but echoes the client's
                        // dest_addr and gives the external UDP address and port as src_addr with
                        // setup=passive.
                        try {
                            fsmContext.rtpAvpStreamFactory = rsContext.sdpHelper.getRtpAvpStreamFactory(
                                    mediaDescription);
                            if (fsmContext.rtpAvpStreamFactory == null) {
                                continue;
                            }
                            int rtpPort = rsContext.sdpHelper.externaliseMediaPort(
                                    fsmContext.rtpAvpStreamFactory.getRtpSocketAddress().getPort());
                            // Advertise our own address as the source.
                            String rtpIp = rsContext.sdpHelper.externaliseMediaUdpIp();
                            FullHttpResponse httpResponse = RtspUtility.getBaseResponse(httpRequest,
                                    RtspResponseStatuses.OK);
                            httpResponse.headers().add(RtspHeaderNames.TRANSPORT,
                                    echoProfile + ";unicast;" + echoDestAddr +
                                    ";src_addr=\"" + rtpIp + ":" + rtpPort + "\";" +
                                    "setup=passive;connection=new");
                            httpResponse.headers().add(fsmActionUtility.getTrailingHeaders());
                            httpResponse = RtspUtility.addNoContent(httpResponse);
                            // TCP has to wait for the connection to be made by an RTP
                            // connect activity; UDP gets its stream now.
                            if (isTcp) {
                                // Same per-protocol handling as the client-port branch, with the
                                // TCP and UDP cases written in the opposite order.
                                setPassTransition(connectingTransition);
                                RtpConnectActivity activity = new RtpConnectActivity(fsmContext,
                                        httpResponse);
                                fsmContext.rtpConnectFuture = fsmContext.fsmActivityExecutor.submit(activity);
                                fsmContext.rtspResponse = null;
                            } else {
                                try {
                                    fsmContext.rtpAvpStream = fsmContext.rtpAvpStreamFactory.getRtpAvpStream();
                                } catch (IOException e) {
                                    LogUtility.warn(logger, fsmContext.rtpAvpStreamFactory.getRtpSocketAddress().toString(),
                                            "Cannot get RTP channel", e);
                                    continue PARSE_TRANSPORTS;
                                }
                                fsmContext.rtspResponse = httpResponse;
                            }
                            return pass(httpRequest);
                        } catch (SdpException e) {
                            continue;
                        }
                    }
                }
            }
        }
        // Reached when no candidate was served. This includes candidates that passed the filter
        // but had no interleaved, client_port or dest_addr value, and cases where every
        // interleaved channel was in use.
        LogUtility.error(logger, fsmContext.sessionId, "Transports are not supported");
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                RtspResponseStatuses.UNSUPPORTED_TRANSPORT);
        return fail(httpRequest);
    }    

    /*
     * Override the Throwable handler in order to get some logging added
     * to failures in this action.
     */
    @Override
    public FsmTransition onThrowable(Throwable t, FullHttpRequest httpRequest) {
        // Any exception escaping execute gives a 500 response and the same fail path, including
        // the termination notice.
        LogUtility.error(logger, fsmContext.sessionId, "Unexpected", t);
        fsmContext.rtspResponse = fsmActionUtility.getResponse(httpRequest,
                RtspResponseStatuses.INTERNAL_SERVER_ERROR);
        return fail(httpRequest);
    }
}
