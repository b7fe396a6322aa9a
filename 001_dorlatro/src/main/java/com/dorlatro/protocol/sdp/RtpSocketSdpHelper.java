/*
 * Builds SDP offers and answers whose media IP and ports come from an RTP socket address
 * allocator, and gives those ports back when building fails or a session ends. An offer carries
 * one audio stream with a fixed format list. An answer maps each offered media description: audio
 * picks a format and trims the attributes to match, video is disabled, and other types get port
 * zero. Any port acquired while building is released if an SdpException escapes. Callers later
 * return a finished description's ports through releaseMediaPorts.
 */
package com.dorlatro.protocol.sdp;

import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;

import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.Media;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SdpParseException;
import javax.sdp.SessionDescription;

public class RtpSocketSdpHelper extends BasicSdpHelper {
    
    protected RtpSocketAddressAllocator rtpSocketAllocator;
    
    protected String getMediaIp() {
        return rtpSocketAllocator.getRtpInetAddress().getHostAddress();
    }
    
    protected int getMediaPortBase() {
        return rtpSocketAllocator.getRtpBasePort();
    }
    
    /**
     * Callers treat a result of zero or less as failure; zero is what a null address from the
     * allocator becomes.
     */
    protected int acqureMediaPort() {
        InetSocketAddress mediaIsa = rtpSocketAllocator.acquireRtpSocketAddress();
        return (mediaIsa == null) ? 0 : mediaIsa.getPort();
    }
    
    /**
     * Callers keep only the port number, so the address is rebuilt from getMediaIp(); zero or
     * negative ports mark disabled or failed media and are skipped.
     */
    protected void releaseMediaPort(int mediaPort) {
        if (mediaPort <= 0) return;
        InetSocketAddress mediaIsa = new InetSocketAddress(getMediaIp(), mediaPort);
        rtpSocketAllocator.releaseRtpSocketAddress(mediaIsa);
    }
    
    public RtpSocketSdpHelper(RtpSocketAddressAllocator rtpSocketAllocator) {
        this(null, rtpSocketAllocator);
    }
    
    public RtpSocketSdpHelper(SessionDescriptionExternaliser sdExternaliser, RtpSocketAddressAllocator rtpSocketAllocator) {
        super(sdExternaliser);
        // Every advertised IP and port comes from the allocator, so construction is refused
        // without one.
        if (rtpSocketAllocator == null) {
            throw new IllegalArgumentException("Specify an RTP socket allocator");
        }
        this.rtpSocketAllocator = rtpSocketAllocator;
    }
    
    /**
     * Answers an audio offer with the first offered format that is 8 or 0, on a newly acquired
     * port; otherwise it returns the inherited disabled description.
     */
    public MediaDescription getAudioAnswerMediaDescription(MediaDescription offerMd) throws SdpException {
        Vector<String> audioRtpTypes = new Vector<String>(2);
        audioRtpTypes.add("8");     // PCMA
        audioRtpTypes.add("0");     // PCMU
        String audioMf = null;
        Vector<String> mfVector = offerMd.getMedia().getMediaFormats(true);
        // Offer order decides, not list order: an offer of "0 8 101" picks "0".
        for (String rtpType : mfVector) {
            if (audioRtpTypes.contains(rtpType)) {
                audioMf = rtpType;
                break;
            }
        }
        // If no suitable transport mechanism is found, just reject the answer (set the port to zero)
        if ((audioMf == null) || (offerMd.getMedia().getMediaPort() <= 0)) {
            return this.getDisabledMediaDescription(offerMd);
        }
        // Allocate an RTP socket address. This can fail via returning zero
        int mediaPort = acqureMediaPort();
        if (mediaPort <= 0) {
            return this.getDisabledMediaDescription(offerMd);            
        }
        try {
            // Keep the chosen RTP type, drop the attributes of other types
            // and add telephone-event or CN types found in the offer's attributes
            mfVector.clear();
            // The list restarts with the chosen type, so the rtpmap and fmtp checks below keep
            // only attributes for types already accepted.
            mfVector.add(audioMf);
            Vector<Attribute> attrVector = offerMd.getAttributes(true);
            Iterator<Attribute> attrItr = attrVector.iterator();
            // For an offer "0 8 101" with rtpmap lines for 0, 8 and 101 and then "fmtp 101 ...":
            // type 0 is kept, rtpmap 8 is removed, and 101 is kept and appended. The fmtp survives
            // only because its rtpmap came earlier in the list.
            while (attrItr.hasNext()) {
                Attribute a = attrItr.next();
                if ("rtpmap".equals(a.getName())) {
                    String v = a.getValue();
                    String pt = getAttributePayloadType(v);
                    if (pt == null) {
                        attrItr.remove();
                    }
                    else if (mfVector.contains(pt)) {
                    }
                    else if (v.contains("telephone-event") || v.contains("CN")) {
                        mfVector.add(pt);
                    }
                    else {
                        attrItr.remove();
                    }
                }
                else if ("fmtp".equals(a.getName())) {
                    String v = a.getValue();
                    String pt = getAttributePayloadType(v);
                    if (pt == null) {
                        attrItr.remove();
                    }
                    else if (mfVector.contains(pt)) {
                    }
                    else {
                        attrItr.remove();
                    }                
                }
                else if ("sendrecv".equals(a.getName())) {
                    a.setName("recvonly");
                }
                else if ("sendonly".equals(a.getName())) {
                    a.setName("recvonly");
                }
                else if ("recvonly".equals(a.getName())) {
                    a.setName("inactive");
                }
                else if ("inactive".equals(a.getName())) {
                    a.setName("inactive");
                }
            }
            String[] mfArray = new String[mfVector.size()];
            mfVector.toArray(mfArray);
            // The answer keeps the offer's media type and protocol, with the chosen type first and
            // any added event or CN types after it.
            MediaDescription answerMd = sdFactory.createMediaDescription(offerMd.getMedia().getMediaType(), mediaPort, (mediaPort <= 0) ? 0 : 1, offerMd.getMedia().getProtocol(), mfArray);
            answerMd.setAttributes(attrVector);
            return answerMd;            
        } catch (SdpException e) {
            // Clean-up
            releaseMediaPort(mediaPort);
            throw e;
        }
    }
    
    /**
     * The payload type is the text before the first space: "101 telephone-event/8000" gives "101".
     * A value with no space, or with a leading space, gives null, and the caller then drops that
     * attribute.
     */
    private static String getAttributePayloadType(String value) {
        if (value == null) return null;
        int sp = value.indexOf(' ');
        return (sp > 0) ? value.substring(0, sp) : null;
    }
    
    /**
     * Video is always declined and no port is acquired for it.
     */
    public MediaDescription getVideoAnswerMediaDescription(MediaDescription offerMd) throws SdpException {
        return this.getDisabledMediaDescription(offerMd);
    }
    
    public MediaDescription getAnswerMediaDescription(MediaDescription offerMd) throws SdpException {
        Media m = offerMd.getMedia();
        if ("audio".equals(m.getMediaType())) {
            return getAudioAnswerMediaDescription(offerMd);
        }
        else if ("video".equals(m.getMediaType())) {
            return getVideoAnswerMediaDescription(offerMd);
        }
        // Default processing for all other media types
        offerMd.getMedia().setMediaPort(0);
        return offerMd;        
    }
    
    /**
     * Builds a single receive-only audio offer on the allocator's IP. It throws at once when no
     * port is free, before anything else is built.
     */
    public SessionDescription getOfferSessionDescription() throws SdpException {
        SessionDescription offerSd = sdFactory.createSessionDescription();
        // Set the origin
        long ts = System.currentTimeMillis();
        // The current time in milliseconds serves as both the session id and the version.
        Origin o = sdFactory.createOrigin("trvr", ts, ts, "IN", "IP4", getMediaIp());
        offerSd.setOrigin(o);
        // Set the connection
        Connection c = sdFactory.createConnection("IN", "IP4", getMediaIp());
        offerSd.setConnection(c);
        // Now add audio
        Vector<MediaDescription> mdVector = new Vector<MediaDescription>();
        int audioRtpPort = acqureMediaPort();
        if (audioRtpPort <= 0) {
            throw new SdpException("Cannot create an offer SD, all RTP ports are in use");
        }
        try {
            // Prefer PCMA, followed by PCMU, then CN and then telephone-event
            int[] rtpTypes = new int[]{8, 0, 13, 101};
            MediaDescription md = sdFactory.createMediaDescription("audio", audioRtpPort, 1, "RTP/AVP", rtpTypes);
            Vector<Attribute> aVector = new Vector<Attribute>();
            Attribute a = sdFactory.createAttribute("rtpmap", "8 PCMA/8000");
            aVector.add(a);
            a = sdFactory.createAttribute("rtpmap", "0 PCMU/8000");
            aVector.add(a);
            a = sdFactory.createAttribute("rtpmap", "13 CN/8000");
            aVector.add(a);
            a = sdFactory.createAttribute("rtpmap", "101 telephone-event/8000");
            aVector.add(a);
            a = sdFactory.createAttribute("fmtp", "101 0-16");
            aVector.add(a);
            a = sdFactory.createAttribute("ptime", "20");
            aVector.add(a);
            a = sdFactory.createAttribute("recvonly", null);
            aVector.add(a);
            md.setAttributes(aVector);
            mdVector.add(md);
            offerSd.setMediaDescriptions(mdVector);
            // The port is released on failure, so a thrown exception never leaves the offer's port
            // allocated.
            return externaliseSessionDescription(offerSd);
        } catch (SdpException e) {
            releaseMediaPort(audioRtpPort);
            throw e;
        }
    }
    
    /**
     * Answers each offered media description in order. Ports are collected as they are acquired,
     * so a failure part way through releases every port acquired so far.
     */
    public SessionDescription getAnswerSessionDescription(SessionDescription offerSd) throws SdpException {
        SessionDescription answerSd = sdFactory.createSessionDescription();
        // Set the origin
        long ts = System.currentTimeMillis();
        Origin o = sdFactory.createOrigin("trvr", ts, ts, "IN", "IP4", getMediaIp());
        answerSd.setOrigin(o);
        // Set the connection
        Connection c = sdFactory.createConnection("IN", "IP4", getMediaIp());
        answerSd.setConnection(c);
        // Echo back the time description
        answerSd.setTimeDescriptions(offerSd.getTimeDescriptions(false));
        // Add the rest of the media
        Vector<MediaDescription> mdAnswerVector = new Vector<MediaDescription>();
        Vector<Integer> rtpPortVector = new Vector<Integer>();
        try {
            Vector<MediaDescription> mdOfferVector = offerSd.getMediaDescriptions(true);
            for (MediaDescription mdOffer : mdOfferVector) {
                MediaDescription mdAnswer = getAnswerMediaDescription(mdOffer);
                mdAnswerVector.add(mdAnswer);
                int rtpPort = mdAnswer.getMedia().getMediaPort();
                if (rtpPort > 0) {
                    // Disabled answers carry port zero and are left out, so the clean-up below
                    // never releases a port this call did not acquire.
                    rtpPortVector.add(rtpPort);
                }
            }
            answerSd.setMediaDescriptions(mdAnswerVector);
            return externaliseSessionDescription(answerSd);
        } catch (SdpException e) {
            // Clean-up
            for (Integer rtpPort : rtpPortVector) {
                // A failing audio answer has already released its own port, so only ports from
                // completed descriptions are listed here.
                releaseMediaPort(rtpPort);
            }
            throw e;
        }
    }
    
    /**
     * Releases the positive media ports of a description, such as one this class built earlier. A
     * media line whose port cannot be parsed is skipped, while an SdpException from reading the
     * description stops the release of any remaining ports.
     */
    public void releaseMediaPorts(SessionDescription sd) {
        try {
            SessionDescription inSd = this.internaliseSessionDescription(sd);
            Vector<MediaDescription> mdVector = inSd.getMediaDescriptions(true);
            for (MediaDescription md : mdVector) {
                int sdPort = 0;
                try {
                    sdPort = md.getMedia().getMediaPort();
                } catch (SdpParseException e) {
                    // Ignore
                }
                if (sdPort <= 0) {
                    continue;
                }
                releaseMediaPort(sdPort);
            }
        }
        catch (SdpException e) {
            // Ignore, can't do anything
        }
    }
}
