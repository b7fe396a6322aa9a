/*
 * Converts the RTP packets of one VRP call into session IPC messages. startSession builds session
 * metadata from the first packet and sends ANNOUNCEMENT then START on the session topic.
 * processPacket feeds each RTP packet to an audio stream keyed by SSRC, creating, remapping or
 * evicting streams as needed, and forwards whatever media messages the sequencer releases.
 * endSession stops every stream, flushes all pending media messages and sends END with the final
 * metadata. sessionMetaData doubles as the active flag: it is null before a start, after a failed
 * start and after the end, and processPacket and endSession do nothing while it is null.
 */
package com.dorlatro.appliance.vrpms.sm;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.mpt.Mpt1327Address;
import com.dorlatro.protocol.mpt.Mpt1343Number;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.vrp.AnnNumber;
import com.dorlatro.protocol.vrp.DmrNumber;
import com.dorlatro.protocol.vrp.VrpCallType;
import com.dorlatro.protocol.vrp.VrpPacket;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrpSession
{
    // Module logger
    private static Logger logger = LoggerFactory.getLogger(VrpSession.class);

    // The session context
    private VrpSessionContext vsContext;

    // The session meta data
    private SessionMetaData sessionMetaData;
    
    // The next IPC stream ID
    private int nextIpcStreamId;
    
    // The IPC audio streams, keyed by SSRC
    private Map<Long, VrpAudioIpcStream> audioStreamMap;
    
    // The media message sequencer
    private MediaIpcMessageSequencer mediaMessageSequencer;

    // The media message providers
    private Vector<MediaIpcMessageProvider> mediaMessageProviderVector;
    
    // Helper method to get the VRP call time, which will be the latest 
    // time seen so far among all streams.
    private long getVrpCallTime()
    {
        // We are seeded with the session start time, just in case there is no audio streams.
        long callTime = this.sessionMetaData.getStartDateTime().getTime();

        // The latest call time is the latest time for all the streams.
        Set<Long> ssrcSet = this.audioStreamMap.keySet();
        // With no streams the loop does nothing and the session start time is returned.
        for (Long ssrc : ssrcSet)
        {
            VrpAudioIpcStream audioStream = this.audioStreamMap.get(ssrc);
            // Keeps the maximum, e.g. start 1000 with streams at 1200 and 1500 gives 1500.
            callTime = (callTime < audioStream.getStreamTime() ? audioStream.getStreamTime() : callTime);
        }

        return (callTime);
    }
    
    // Helper method to move the VRP call time forward. We only move forward when the 
    // delta time between target and current is greater than five audio frame durations.
    private void moveVrpCallTime(long toTime, AudioMediaFormat amf)
    {
        // Negative or small when the packet is not ahead of the call time, in which case nothing
        // moves.
        long silenceTime = toTime - getVrpCallTime();
        // E.g. with a 20 ms frame duration the threshold is 100 ms, so a 90 ms gap is left alone.
        long safeGapTime = (long)(5.0F * AudioMediaFormatUtility.getFrameDuration(amf));
        if (silenceTime > safeGapTime)
        {
            // Round silence time down to a whole number of frame durations
            silenceTime -= silenceTime % Math.round(AudioMediaFormatUtility.getFrameDuration(amf));

            if (logger.isDebugEnabled())
            {
                LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Moving VRP call time forward by " + silenceTime + "ms");
            }
            long newVrpCallTime = getVrpCallTime() + silenceTime;

            Set<Long> ssrcSet = this.audioStreamMap.keySet();
            for (Long ssrc : ssrcSet)
            {
                VrpAudioIpcStream audioStream = this.audioStreamMap.get(ssrc);
                // Every stream gets the same target, which keeps all streams aligned to one call
                // time.
                audioStream.handleGap(newVrpCallTime);
            }
        }
    }

    // Helper method to generate and return a filled in VRPS session meta data instance.
    private SessionMetaData getSessionMetaData(RtpPacket rtpPacket, VrpPacket vrpPacket)
    {
        // The RTP header timestamp is taken as milliseconds since the epoch and becomes both the
        // session start and each participant's join time.
        Date startDateTime = new Date(rtpPacket.getPacketHeader().getTimeStamp());
        // Adding the sender's host string lets the same VRP UUID from different senders map to
        // distinct session IDs.
        String sessionId = vrpPacket.getUuid().toString() + "-" + rtpPacket.getPacketHeader().getFromSocketAddress().getHostString();

        SessionMetaData smd = new SessionMetaData();
        smd.setSessionId(sessionId);
        smd.setStartDateTime(startDateTime);
        smd.setUnicast(Boolean.FALSE);
        smd.setMulticast(Boolean.FALSE);
        smd.setBroadcast(Boolean.FALSE);
        smd.setEmergency(Boolean.FALSE);

        // Emergency and broadcast are set independently of the call type.
        if (vrpPacket.isEmergencyCall())
        {
            smd.setEmergency(Boolean.TRUE);
        }

        if (vrpPacket.isBroadcastCall())
        {
            smd.setBroadcast(Boolean.TRUE);
        }

        // Call types other than INDIVIDUAL and GROUP leave both unicast and multicast false.
        switch (vrpPacket.getCallType())
        {
            case INDIVIDUAL:
                smd.setUnicast(Boolean.TRUE);
                break;
            case GROUP:
                smd.setMulticast(Boolean.TRUE);
                break;
            default:
                break;
        }

        // Resolve the calling and called addresses according to the address scheme.
        String fromAddress = null;
        String toAddress = null;

        // Each branch may leave an address null when resolution throws or a factory returns null;
        // the hex fallback after the switch then fills it in.
        switch (this.vsContext.addressType)
        {
            case RAW:
                // Six uppercase hex digits, zero padded, e.g. 43981 becomes "0x00ABCD"; larger
                // values print more digits.
                fromAddress = String.format("0x%06X", vrpPacket.getCallingAddress().getAddress());
                toAddress = String.format("0x%06X", vrpPacket.getCalledAddress().getAddress());
                break;

            case MPT1327:
                // Calling and called addresses are resolved in separate try blocks so a failure on
                // one does not prevent resolving the other.
                try
                {
                    Mpt1327Address mptAddress = vrpPacket.getCallingAddress().getMpt1327Address();
                    fromAddress = mptAddress.toString();
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine MPT 1327 number", e);
                }
                try
                {
                    Mpt1327Address mptAddress = vrpPacket.getCalledAddress().getMpt1327Address();
                    toAddress = mptAddress.toString();
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine MPT 1327 number", e);
                }
                break;

            case MPT1343:
                try
                {
                    // MPT 1343 numbers are looked up from the MPT 1327 form of the address; a null
                    // result leaves the address for the fallback.
                    Mpt1343Number mptNumber = this.vsContext.mpt1343NumberFactory.get(vrpPacket.getCallingAddress().getMpt1327Address());
                    if (mptNumber != null)
                    {
                        fromAddress = mptNumber.toString();
                    }
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine MPT 1343 number", e);
                }
                try
                {
                    Mpt1343Number mptNumber = this.vsContext.mpt1343NumberFactory.get(vrpPacket.getCalledAddress().getMpt1327Address());
                    if (mptNumber != null)
                    {
                        toAddress = mptNumber.toString();
                    }
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine MPT 1343 number", e);
                }
                break;

            case ANN:
                try
                {
                    // ANN numbers are also looked up from the MPT 1327 form of the address.
                    AnnNumber annNumber = this.vsContext.annNumberFactory.get(vrpPacket.getCallingAddress().getMpt1327Address());
                    if (annNumber != null)
                    {
                        fromAddress = annNumber.toString();
                    }
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine ANN number", e);
                }
                try
                {
                    AnnNumber annNumber = this.vsContext.annNumberFactory.get(vrpPacket.getCalledAddress().getMpt1327Address());
                    if (annNumber != null)
                    {
                        toAddress = annNumber.toString();
                    }
                }
                catch (IllegalArgumentException e)
                {
                    LogUtility.error(logger, sessionId, "Cannot determine ANN number", e);
                }
                break;
    
            case DMR:
            {
                // Do the from first
                DmrNumber dmrNumber = this.vsContext.dmrNumberFactory.get(vrpPacket.getCallingAddress().getAddress(), false);
                if (dmrNumber != null)
                {
                    // Only INDIVIDUAL or GROUP results are used; any other type falls back to the
                    // hex form.
                    if ((dmrNumber.type == DmrNumber.Type.INDIVIDUAL) || (dmrNumber.type == DmrNumber.Type.GROUP))
                    {
                        fromAddress = dmrNumber.toString();
                    }
                }
                    
                // Do the to next
                boolean isGroupIdentity = vrpPacket.isBroadcastCall() || (vrpPacket.getCallType() == VrpCallType.GROUP);
                
                // The called party is looked up as a group identity for broadcast or GROUP calls,
                // e.g. a GROUP call passes true.
                dmrNumber = this.vsContext.dmrNumberFactory.get(vrpPacket.getCalledAddress().getAddress(), isGroupIdentity);
                if (dmrNumber != null)
                {
                    if ((dmrNumber.type == DmrNumber.Type.INDIVIDUAL) || (dmrNumber.type == DmrNumber.Type.GROUP))
                    {
                        toAddress = dmrNumber.toString();
                    }
                }
                
                break;
            }

            default:
                // NOP
                break;
        }
        // Any address still unresolved here falls back to the same hex form used by RAW.
        if (fromAddress == null)
        {
            fromAddress = String.format("0x%06X", vrpPacket.getCallingAddress().getAddress());
        }
        if (toAddress == null)
        {
            toAddress = String.format("0x%06X", vrpPacket.getCalledAddress().getAddress());
        }

        List<Participant> participants = new ArrayList<Participant>();
        if (fromAddress != null)
        {
            Participant p = new Participant();
            p.setJoinDateTime(startDateTime);
            p.setAddress(fromAddress);
            p.setDisplayName(fromAddress);
            // The calling party is marked as originator and the called party is not; neither is
            // asserted.
            p.setOriginator(true);
            p.setAsserted(false);
            participants.add(p);
        }
        if (toAddress != null)
        {
            Participant p = new Participant();
            p.setJoinDateTime(startDateTime);
            p.setAddress(toAddress);
            p.setDisplayName(toAddress);
            p.setOriginator(false);
            p.setAsserted(false);
            participants.add(p);            
        }
        if (participants.isEmpty() == false)
        {
            smd.setParticipants(participants);
        }

        return (smd);
    }

    // Helper method to generate and return a filled in audio media format instance.
    // Returns null, if the RTP payload type is not supported.
    private AudioMediaFormat getAudioMediaFormat(RtpPacket rtpPacket)
    {
        AudioMediaFormat amf = new AudioMediaFormat();

        // Configure the audio format based on the payload type value
        int pt = rtpPacket.getPayloadType();
        // Payload type 0 is G.711 mu-law at 8000 samples per second, 8 bits per sample.
        if (pt == 0)
        {
            amf.codecType = AudioCodecType.G711U;
            amf.sampleRate = 8000.0F;
            amf.bitRate = 64000.0F;
            amf.bitsPerSample = 8;
            amf.noOfChannels = 1;
            // Frame rate and frame size come from this packet's payload length, e.g. 160 bytes
            // gives 8000 / 160 = 50 frames per second; an empty payload gives an infinite rate
            // (float division).
            amf.frameRate = (amf.sampleRate / rtpPacket.getPayload().length);
            amf.bytesPerFrame = rtpPacket.getPayload().length;
            amf.isBigEndian = false;
        }
        else if (pt == 100)
        {
            amf.codecType = AudioCodecType.AMBE_34;
            amf.sampleRate = 50.0F;
            amf.bitsPerSample = 64;
            amf.bitRate = amf.sampleRate * amf.bitsPerSample;
            amf.noOfChannels = 1;
            amf.frameRate = 16.666668F;
            amf.bytesPerFrame = 24; // bytes per frame
            amf.isBigEndian = false;
        }
        else
        {
            // Any other payload type yields null, which callers treat as unsupported.
            amf = null;
        }

        return (amf);
    }
    
    // Helper method to get and send the media IPC messages
    private void sendMediaIpcMessages(boolean allIpcMsgs)
    {
        // No sequencer exists until the first audio stream is started, so nothing is sent before
        // then.
        if (this.mediaMessageSequencer == null)
        {
            return;
        }

        // getAll drains everything pending, used when a stream or the session stops; getNext
        // returns only what the sequencer releases now, used per packet.
        List<MediaIpcMessage> ipcMsgList = (allIpcMsgs ? this.mediaMessageSequencer.getAll() : this.mediaMessageSequencer.getNext());
        for (MediaIpcMessage ipcMsg : ipcMsgList)
        {
            this.vsContext.sessionTopicSender.route(ipcMsg, this.sessionMetaData.getSessionId());
        }
    }
    
    // Helper method to start the IPC session
    private void startIpcSession(RtpPacket rtpPacket, VrpPacket vrpPacket)
    {
        // Set first because it also marks the session active; it is cleared again below if the
        // payload cannot be built.
        this.sessionMetaData = getSessionMetaData(rtpPacket, vrpPacket);
        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Starting VRP session ...");
        }
        // The sequence must be started before the first getNextSeqNo call for this session ID.
        this.vsContext.sessionTopicSeqNoGenerator.startSequence(this.sessionMetaData.getSessionId());
        
        // Create and send the session announcement message
        SessionIpcMessage ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType   = SessionIpcMessageType.ANNOUNCEMENT;
        ipcMsg.sequenceNumber = this.vsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionMetaData.getSessionId());
        ipcMsg.sessionId = this.sessionMetaData.getSessionId();
        ipcMsg.timeStamp = this.sessionMetaData.getStartDateTime().getTime();
        try
        {
            ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.sessionMetaData);            
        }
        catch (JAXBException e)
        {
            // On failure the sequence is ended and the metadata cleared before any route is
            // opened, so the session stays inactive and a later startSession can try again.
            LogUtility.error(logger, this.sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
            this.vsContext.sessionTopicSeqNoGenerator.endSequence(this.sessionMetaData.getSessionId());
            this.sessionMetaData = null;
            return;
        }
        
        // The route is opened before the first message is routed; ANNOUNCEMENT carries the
        // metadata XML, while START carries no payload.
        this.vsContext.sessionTopicSender.openRoute(this.sessionMetaData.getSessionId());
        this.vsContext.sessionTopicSender.route(ipcMsg, this.sessionMetaData.getSessionId());

        // Create and send the session start message
        ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType   = SessionIpcMessageType.START;
        ipcMsg.sequenceNumber = this.vsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionMetaData.getSessionId());
        ipcMsg.sessionId = this.sessionMetaData.getSessionId();
        ipcMsg.timeStamp = this.sessionMetaData.getStartDateTime().getTime();

        this.vsContext.sessionTopicSender.route(ipcMsg, this.sessionMetaData.getSessionId());

        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Session active");
        }
    }

    // Helper method to end the IPC session
    private void endIpcSession()
    {
        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Ending session ...");
        }

        // Close all the audio streams
        long streamEndTime = getVrpCallTime();
        Set<Long> ssrcSet = this.audioStreamMap.keySet();
        for (Long ssrc : ssrcSet)
        {
            VrpAudioIpcStream audioStream = this.audioStreamMap.get(ssrc);            
            // Every stream is stopped at the same end time.
            audioStream.stop(streamEndTime);
        }
        
        // Flushing all media messages here puts them on the route before the END message.
        sendMediaIpcMessages(true);
        
        // Create and send the session end message        
        Date sessionEndTime = new Date(streamEndTime);
        this.sessionMetaData.setEndDateTime(sessionEndTime);
        // Duration is in milliseconds, end minus start.
        this.sessionMetaData.setDuration(sessionEndTime.getTime() - this.sessionMetaData.getStartDateTime().getTime());

        // TODO: Improve end reason!
        this.sessionMetaData.setEndReason(SessionEndReason.NORMAL);

        // Set the leave date-time for participants that have not left yet
        for (Participant p : this.sessionMetaData.getParticipants())
        {
            // Participants that already have a leave time keep it.
            if (p.getLeaveDateTime() != null)
            {
                continue;
            }
            p.setLeaveDateTime(sessionEndTime);
            p.setDuration(sessionEndTime.getTime() - p.getJoinDateTime().getTime());
        }

        SessionIpcMessage ipcMsg = new SessionIpcMessage();
        ipcMsg.messageType   = SessionIpcMessageType.END;
        ipcMsg.sequenceNumber = this.vsContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionMetaData.getSessionId());
        ipcMsg.sessionId = this.sessionMetaData.getSessionId();
        ipcMsg.timeStamp = this.sessionMetaData.getEndDateTime().getTime();
        try
        {
            ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(this.sessionMetaData);
        }
        catch (JAXBException e)
        {
            // On failure END is still sent without a payload being assigned, so the route is still
            // closed and the sequence ended.
            LogUtility.error(logger, this.sessionMetaData.getSessionId(), "Cannot create IPC payload", e);
        }

        this.vsContext.sessionTopicSender.route(ipcMsg, this.sessionMetaData.getSessionId());
        // Teardown runs in the reverse order of setup: close the route, then end the sequence.
        this.vsContext.sessionTopicSender.closeRoute(this.sessionMetaData.getSessionId());
        this.vsContext.sessionTopicSeqNoGenerator.endSequence(this.sessionMetaData.getSessionId());
        
        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Session completed");
        }
    }

    // Helper method to return a new VRP session audio stream
    private VrpAudioIpcStream startIpcAudioStream(RtpPacket rtpPacket)
    {
        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Starting VRP audio stream ...");
        }
        AudioMediaFormat amf = getAudioMediaFormat(rtpPacket);
        // Unsupported formats create no stream and consume no stream ID.
        if (amf == null)
        {
            LogUtility.warn(logger, sessionMetaData.getSessionId(), "Unsupported audio format, RTP payload type: " + rtpPacket.getPayloadType());
            return(null);
        }

        // Move the VRP call time forward to the new stream packet start time.
        moveVrpCallTime(rtpPacket.getPacketHeader().getTimeStamp(), amf);

        // Create the stream        
        MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();
        ipcContext.sessionTopicSender = this.vsContext.sessionTopicSender;
        ipcContext.sessionTopicSeqNoGenerator = this.vsContext.sessionTopicSeqNoGenerator;
        
        // The IPC context shares the session's sender and sequence generator, so stream messages
        // share the session's route and numbering.
        VrpAudioIpcStream audioStream = new VrpAudioIpcStream(ipcContext, amf); 

        try
        {
            // Each stream is numbered from nextIpcStreamId and starts at the current call time.
            audioStream.start(this.sessionMetaData.getSessionId(), this.nextIpcStreamId, getVrpCallTime());
        }
        catch (IOException e)
        {
            LogUtility.error(logger, this.sessionMetaData.getSessionId(), "Cannot start audio IPC stream", e);
            // A stream that fails to start is not registered and its ID is not consumed.
            return(null);
        }
        this.audioStreamMap.put(rtpPacket.getSsrcIdentifier(), audioStream);
        // IDs increase by one per started stream and are never reused, even after eviction.
        this.nextIpcStreamId++;

        // Add the provider to our vector and recreate the sequencer
        this.mediaMessageProviderVector.add(audioStream);
        // The sequencer is rebuilt over the provider vector each time its membership changes.
        this.mediaMessageSequencer = new MediaIpcMessageSequencer(this.mediaMessageProviderVector, 100L, 500L);

        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "VRP audio stream " + audioStream.getStreamId() + " active");
        }

        return (audioStream);
    }
    
    // Helper method to get the quiet most VRP audio stream and close it
    private VrpAudioIpcStream endQuietIpcAudioStream()
    {
        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "Ending quiet VRP audio stream ...");
        }
        
        // Get the quiet most VRP audio stream
        Long quietSsrc = null;
        VrpAudioIpcStream quietStream = null;
        
        // Picks the stream with the smallest stream time; on ties the first one found in the map's
        // iteration order wins.
        Set<Long> ssrcSet = this.audioStreamMap.keySet();
        for (Long ssrc : ssrcSet)
        {
            // The map must be non-empty, which the caller guarantees by calling this only when the
            // count is at least a positive maxStreams.
            if (quietStream == null)
            {
                quietSsrc = ssrc;
                quietStream = this.audioStreamMap.get(ssrc);
                continue;
            }

            VrpAudioIpcStream audioStream = this.audioStreamMap.get(ssrc);
            if (audioStream.getStreamTime() < quietStream.getStreamTime())
            {
                quietSsrc = ssrc;
                quietStream = audioStream;
            }
        }
        
        // End the stream
        quietStream.stop(this.getVrpCallTime());
        
        // Flushing before the stream is removed from the providers lets its remaining messages
        // reach the route.
        sendMediaIpcMessages(true);
        
        this.mediaMessageProviderVector.remove(quietStream);
        this.mediaMessageSequencer = new MediaIpcMessageSequencer(this.mediaMessageProviderVector, 100L, 500L);        
        // Removing the entry frees a slot so the caller can start a stream for the new SSRC.
        this.audioStreamMap.remove(quietSsrc);

        if (logger.isDebugEnabled())
        {
            LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "VRP audio stream " + quietStream.getStreamId() + " ended");
        }

        return (quietStream);
    }
    
    public VrpSession(VrpSessionContext vsContext)
    {
        this.vsContext = vsContext;
        this.sessionMetaData = null;
        // Stream IDs start at VrpSessionConstants.START_STREAM_ID.
        this.nextIpcStreamId = VrpSessionConstants.START_STREAM_ID;
        this.audioStreamMap = new Hashtable<Long, VrpAudioIpcStream>();
        this.mediaMessageSequencer = null;
        this.mediaMessageProviderVector = new Vector<MediaIpcMessageProvider>();
    }
        
    public void startSession(RtpPacket rtpPacket, VrpPacket vrpPacket)
    {
        // Repeated starts while a session is active are ignored.
        if (this.sessionMetaData != null)
        {
            return;
        }
        
        startIpcSession(rtpPacket, vrpPacket);
    }
    
    public void processPacket(RtpPacket rtpPacket, VrpPacket vrpPacket)
    {
        // Packets are dropped before a successful start and after the end.
        if (this.sessionMetaData == null)
        {
            return;
        }
        if (rtpPacket.getPayload() == null)
        {
            return;
        }
        
        // Try to get the audio stream for this SSRC.
        Long ssrc = rtpPacket.getSsrcIdentifier();
        VrpAudioIpcStream audioStream = this.audioStreamMap.get(ssrc);

        if (audioStream == null)
        {
            // If we do not have the audio stream, try and remap the SSRC so that an SSRC 
            // change in the middle of a stream does not start a new stream.
            
            // Case 1: the SSRC has been incremented by one
            Long ssrcLastOver = ssrc - 1;
            audioStream = this.audioStreamMap.get(ssrcLastOver);

            // Case 2: the low nibble of the SSRC is 8, so the previous SSRC may have been SSRC + 7
            if (audioStream == null)
            {
                // E.g. a packet with SSRC 0x1238 matches a stream registered under 0x123F.
                if ((ssrc & 0x0F) == 8)
                {
                    ssrcLastOver = ssrc + 7;
                    audioStream = this.audioStreamMap.get(ssrcLastOver);
                }
            }

            if (audioStream == null)
            {
                // Check if need to start a new stream. Try and end a stream if needed
                if ((this.vsContext.maxStreams > 0) && (this.vsContext.maxStreams <= this.audioStreamMap.size()))
                {
                    endQuietIpcAudioStream();
                }

                // Starting can fail, for an unsupported format or an IOException, which leaves the
                // lookup below null.
                startIpcAudioStream(rtpPacket);

                // Try and get the audio stream again
                audioStream = this.audioStreamMap.get(ssrc);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    LogUtility.debug(logger, this.sessionMetaData.getSessionId(), "SSRC change for stream " + audioStream.getStreamId() + ": " + ssrcLastOver + "->" + ssrc);
                }

                // Match! Move the VRP call time forward to the new stream packet start time.
                moveVrpCallTime(rtpPacket.getPacketHeader().getTimeStamp(), audioStream.getAudioMediaFormat());

                // Map to the new SSRC                
                this.audioStreamMap.remove(ssrcLastOver);
                this.audioStreamMap.put(ssrc, audioStream);
            }
        }
        
        if (audioStream != null)
        {
            // Each packet is handled at the current call time, then only the messages the
            // sequencer releases are sent.
            audioStream.handleRtpPacket(rtpPacket, getVrpCallTime());
            sendMediaIpcMessages(false);
        }
        else
        {
            LogUtility.warn(logger, this.sessionMetaData.getSessionId(), "Dumping RTP packet with unsupported payload type: " + rtpPacket.getPayloadType());
        }        
    }
    
    public void endSession()
    {
        if (this.sessionMetaData == null)
        {
            return;
        }
        
        endIpcSession();
        // Clearing after the end makes isProcessingComplete true and makes later calls no-ops.
        this.sessionMetaData = null;
    }
    
    public boolean isProcessingComplete()
    {
        // Also true before startSession and after a failed start.
        return (this.sessionMetaData == null);
    }
}
