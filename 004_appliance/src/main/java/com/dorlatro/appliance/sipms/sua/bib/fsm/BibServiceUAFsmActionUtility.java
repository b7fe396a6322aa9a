/*
 * Shared helpers that FSM actions call to read and change the BibServiceUAFsmContext. They build
 * session metadata from an initial request, rebuild the media message sequencer from the streams
 * of the SIP UAS entries in uasMap, start and stop RTP/AVP streams, and flush the streams to find
 * the session's latest timestamp. The stream helpers skip any UAS that is neither active nor
 * finished. EndProcessingAction relies on flushRtpAvpStreams returning 0 when no stream has a
 * timestamp, and then falls back to wall-clock time.
 */
package com.dorlatro.appliance.sipms.sua.bib.fsm;

import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.sua.bib.uas.BibSipUAS;
import com.dorlatro.fsm.FsmActionUtility;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.FromHeader;
import javax.sip.message.Request;

class BibServiceUAFsmActionUtility extends FsmActionUtility<BibServiceUAFsmContext> {
	public BibServiceUAFsmActionUtility(BibServiceUAFsmContext fsmContext) {

		super(fsmContext);

    }


    /**
     * Replaces sessionMetaData outright. Participants come only from the x-nearendaddr and
     * x-farendaddr parameters of a SIP From URI. Both are taken, neither is marked originator or
     * asserted, and both join at the same start instant.
     */
    public void createSessionMetaData(Request sipRequest) {

        Date startDateTime = new Date();   // now

        SessionMetaData smd = new SessionMetaData();

        smd.setSessionId(fsmContext.suaContext.sipHelper.getCallId(sipRequest));
        smd.setStartDateTime(startDateTime);
        smd.setUnicast(Boolean.TRUE);
        smd.setMulticast(Boolean.FALSE);
        smd.setBroadcast(Boolean.FALSE);
        smd.setEmergency(Boolean.FALSE);

        List<Participant> participants = new ArrayList<Participant>();

        FromHeader fromHeader = (FromHeader) sipRequest.getHeader(FromHeader.NAME);

        URI fromUri = fromHeader.getAddress().getURI();

        // A non-SIP From URI keeps the metadata with no participant list set, while a SIP URI with
        // neither parameter yields null metadata.
        if (fromUri.isSipURI()) {

            SipURI sipUri = (SipURI) fromUri;

            String addr = sipUri.getParameter("x-nearendaddr");

            // Null and empty values are both skipped, so a URI that carries only x-farendaddr
            // gives exactly one participant.
            if (addr != null && "".compareTo(addr) != 0) {

                Participant p = new Participant();
                p.setJoinDateTime(startDateTime);
                p.setAddress(addr);
                p.setDisplayName(addr);
                p.setOriginator(Boolean.FALSE);
                p.setAsserted(Boolean.FALSE);

                participants.add(p);

            }

            addr = sipUri.getParameter("x-farendaddr");

            if (addr != null && "".compareTo(addr) != 0) {

                Participant p = new Participant();
                p.setJoinDateTime(startDateTime);
                p.setAddress(addr);
                p.setDisplayName(addr);
                p.setOriginator(Boolean.FALSE);
                p.setAsserted(Boolean.FALSE);

                participants.add(p);

            }

            if (!participants.isEmpty()) {
                smd.setParticipants(participants);
            }

            else {
                /*
                 * No participants. We cant publish the
                 * metadata so discard it.
                 */
                smd = null;
            }

        }

        fsmContext.sessionMetaData = smd;

    }


    /**
     * Builds a fresh sequencer on each call and discards the previous one. It draws on every
     * stream of each UAS that is active or finished, adding each RtpAvpStream as a
     * MediaIpcMessageProvider. The result is null when there is nothing to sequence, either
     * because uasMap is empty or because no eligible UAS has streams.
     */
    public void updateMediaIpcMessageSequencer() {

        if (fsmContext.uasMap.isEmpty()) {
            /*
             * No active streams.
             */
            fsmContext.mediaMessageSequencer = null;
            return;
        }

        Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();

        Set<String> callIdSet = fsmContext.uasMap.keySet();

        for (String callId : callIdSet) {

            BibSipUAS sipUas = fsmContext.uasMap.get(callId);

            if (!sipUas.isActive() && !sipUas.isProcessingComplete()) {
                /*
                 * UAS is in the process of becomeing active or has
                 * not yet been activated. Either way the UAS has
                 * no streams ready to process.
                 */
                continue;
            }

            Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();

            if ( rtpAvpStreamVector != null && !rtpAvpStreamVector.isEmpty() ) {
                providerVector.addAll(rtpAvpStreamVector);
            }

        }

        if (providerVector.isEmpty()) {
            /*
             * No active streams.
             */
            fsmContext.mediaMessageSequencer = null;
        }

        else {
            fsmContext.mediaMessageSequencer = new MediaIpcMessageSequencer(providerVector);
        }

    }


    /**
     * Numbers streams consecutively from nextStreamId and leaves the counter one past the last id
     * used. With the constructor's starting value of 2, two streams get ids 2 and 3 and the next
     * call starts at 4. If start throws, the streams already started keep their ids and the
     * remaining ones are not started.
     */
    public void startRtpAvpStream(Vector<RtpAvpStream> rtpAvpStreamVector, long streamStartTime) throws IOException {

        if (rtpAvpStreamVector == null || rtpAvpStreamVector.isEmpty() ) {
            return;
        }

        for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {

            rtpAvpStream.start(fsmContext.sessionId, fsmContext.nextStreamId, streamStartTime);

            fsmContext.nextStreamId++;

        }

    }


    /**
     * Stops every given stream at the same instant. A null or empty vector does nothing, so
     * callers can pass a UAS's streams without checking them.
     */
    public void stopRtpAvpStream(Vector<RtpAvpStream> rtpAvpStreamVector, long streamStopTime) {

        if (rtpAvpStreamVector == null || rtpAvpStreamVector.isEmpty() ) {
            return;
        }

        for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {

            rtpAvpStream.stop(streamStopTime);

        }

    }


    /**
     * The time stamp of this message is the latest time stamp
     * of all distinct RTP sessions
     *
     * @return Latest timestamp of all RTP streams
     */
    public long flushRtpAvpStreams() {

    	if (fsmContext.uasMap.isEmpty()) {
    		return 0;
    	}

        long streamEndTime = 0;

        Set<String> callIdSet = fsmContext.uasMap.keySet();

        for (String callId : callIdSet) {

        	BibSipUAS sipUas = fsmContext.uasMap.get(callId);

        	if (!sipUas.isActive() && !sipUas.isProcessingComplete()) {
        		/*
        		 * UAS is in the process of becomeing active or has
        		 * not yet been activated. Either way the UAS has
        		 * no streams ready to process.
        		 */
        		continue;
        	}

            Vector<RtpAvpStream> rtpAvpStreamVector = sipUas.getRtpAvpStreams();

            if ( rtpAvpStreamVector == null || rtpAvpStreamVector.isEmpty() ) {
            	continue;
            }

            for (RtpAvpStream rtpAvpStream : rtpAvpStreamVector) {

            	// Only the streams of an active UAS are flushed, but a finished UAS's streams
            	// still count toward the maximum. For example, last timestamps of 1000 and 1500
            	// give 1500, and the result stays 0 when no stream qualifies.
            	if (sipUas.isActive())
            		rtpAvpStream.flush();

            	streamEndTime = (streamEndTime < rtpAvpStream.getLastTimeStamp()) ? rtpAvpStream.getLastTimeStamp() : streamEndTime;

            }

        }

        return streamEndTime;

    }

}
