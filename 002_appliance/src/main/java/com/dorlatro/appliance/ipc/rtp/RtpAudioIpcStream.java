package com.dorlatro.appliance.ipc.rtp;

import com.dorlatro.appliance.ipc.AudioIpcStream;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.AudioGapPayload;
import com.dorlatro.ipc.topic.session.AudioSegmentPayload;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.AudioMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpMediaFormatUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.util.LogUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * RTP audio stream producing IPC messages. Audio samples from RTP packets are turned into IPC audio segment messages,
 * and the stream time is tracked in milliseconds. Packet timing is derived from the first usable RTP packet received.
 * <P>For framed encodings the duration of a gap is rounded to a whole number of sample frames
 * (see <CODE>AudioMediaFormatUtility.getFrameDuration()</CODE>).</P>
 */
public class RtpAudioIpcStream extends AudioIpcStream implements RtpPacketListener
{
    /**
     * The audio format of the stream.
     */
    protected AudioMediaFormat audioMediaFormat = null;   

    /**
     * The duration of an audio buffer (packet) provided by the RTP stream.
     */
    protected long rtpPacketDuration = 0L;

    /**
     * The RTP timestamp increment per packet.
     */
    protected long rtpTimeStampIncrement;

    /**
     * The last RTP timestamp processed by RTP stream.
     */
    protected long rtpTimeStamp = 0L;

    /**
     * The audio payload identificator.
     */
    protected int ptAudio;

    /**
     * The comfort noise payload identificator.
     */
    protected int ptComfortNoise;


    /**
     * Derives the packet duration and timestamp increment from the first received RTP packet.
     * @param rtpPacket first received RTP packet
     */
    private void initTimeProcessing(RtpPacket rtpPacket) 
    {
        if (rtpPacket == null)
        {
            LogUtility.warn(logger, sessionId, "Null and void RTP packet!?!");
            return;
        }
        if (rtpPacket.getPayloadType() != ptAudio)
        {
            LogUtility.warn(logger, sessionId, "Dropping RTP packet with "
                + "PT=" + rtpPacket.getPayloadType() + ", accepting only PT=" + ptAudio);
            return;
        }
        if (rtpPacket.getPayload() == null || rtpPacket.getPayload().length <= 0)
        {
            LogUtility.warn(logger, sessionId, "Dropping RTP packet with missing audio samples");
            return;
        }
        rtpPacketDuration = (long) AudioMediaFormatUtility.getBufferDuration(audioMediaFormat, rtpPacket.getPayload().length);
        this.rtpTimeStampIncrement = RtpMediaFormatUtility.getTimeStampIncrement(rtpPacket);
        if (logger.isDebugEnabled())
            LogUtility.debug(logger, sessionId, "RTP packet timing: duration=" + rtpPacketDuration + "ms, timestamp=" + rtpTimeStampIncrement);
    }


    @Override
    protected void onStart() throws IOException
    {
        if (audioMediaFormat == null)
            throw new IllegalStateException("Specify audio format for stream");

        this.rtpPacketDuration = 0L;
        this.rtpTimeStampIncrement = 0L;
        this.rtpTimeStamp = 0L;
        super.onStart();
    }


    @Override
    protected void onDrop(long dropTime) 
    {
        // Nothing to drop?
        if (this.ipcMessageList.isEmpty())
            return;

        // Get first audio packet timestamp and drop duration
        long firstTimeStamp = getFirstTimeStamp();
        long dropDuration = dropTime - firstTimeStamp;

        // Adjust gap duration to avoid corrupting framed audio formats
        long actualDropDuration = dropDuration;
        if (AudioMediaFormatUtility.isFramed(this.audioMediaFormat))
        {
            float frameDuration = AudioMediaFormatUtility.getFrameDuration(this.audioMediaFormat);
            int gapFrames = Math.round(AudioMediaFormatUtility.getFramesInDuration(getAudioMediaFormat(), dropDuration));
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, sessionId, "Adding " + gapFrames + " frames to stream " + this.streamId);
            actualDropDuration = (long) (gapFrames * frameDuration);
        }

        // Shift all queued messages to make room for a single audio gap
        if (logger.isDebugEnabled())
            LogUtility.debug(logger, sessionId, "Delaying IPC messages on stream " + this.streamId + ", time gap " + actualDropDuration + "ms");
        MediaIpcMessage ipcMsg = this.ipcMessageList.peek();
        long firstSeqNo = ipcMsg.sequenceNumber;
        Iterator<MediaIpcMessage> ipcMsgIter;
        long timeShift = actualDropDuration;
        switch (ipcMsg.messageType)
        {
            case AUDIO_SEGMENT:
                // Include the duration of the first queued segment
                timeShift += this.rtpPacketDuration;
                break;
            case AUDIO_GAP:
                // Include the duration of the first queued gap
                AudioGapPayload ipcMsgPayload = new AudioGapPayload();
                try
                {
                    ipcMsgPayload.fromByteArray(ipcMsg.messagePayload);
                }
                catch (IOException x)
                {
                	// Ignored
                }
                timeShift += ipcMsgPayload.duration;
                break;
            default:
                break;
        }

        // Process all queued messages
        ipcMsgIter = this.ipcMessageList.iterator();
        while (ipcMsgIter.hasNext())
        {
            ipcMsg = ipcMsgIter.next();
            // Move time forward and shift sequence numbers by one
            ipcMsg.timeStamp += timeShift;
            ipcMsg.sequenceNumber += 1L;
        }

        // Enqueue ipcProcessor media gap message for the current drop
        AudioGapPayload ipcMsgPayload = new AudioGapPayload();
        ipcMsgPayload.duration = actualDropDuration;
        ipcMsg = new MediaIpcMessage();
        ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
        ipcMsg.sequenceNumber = firstSeqNo;
        ipcMsg.sessionId = this.sessionId;
        ipcMsg.streamNumber = this.streamId;
        ipcMsg.timeStamp = firstTimeStamp + actualDropDuration;
        try
        {
            ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
            // The new gap message takes the first sequence number and goes before all queued messages
            this.ipcMessageList.addFirst(ipcMsg);
        }
        catch (IOException x)
        {
            LogUtility.error(logger, sessionId, "Cannot create IPC message", x);
            // Rewind
            ipcMsgIter = this.ipcMessageList.iterator();
            while (ipcMsgIter.hasNext())
            {
                ipcMsg = ipcMsgIter.next();
                ipcMsg.timeStamp -= timeShift;
                ipcMsg.sequenceNumber -= 1L;
            }
            return;
        }

        // Advance stream time
        this.streamTime += actualDropDuration;

        // Consume a session topic sequence number
        if (isStarted())
            this.ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionId, this.streamId);
    }


    @Override
    protected long onGap(long gapDuration)
    {
        // Adjust gap duration to avoid corrupting framed audio formats
        long actualGapDuration = gapDuration;
        if (AudioMediaFormatUtility.isFramed(this.audioMediaFormat))
        {
            float frameDuration = AudioMediaFormatUtility.getFrameDuration(this.audioMediaFormat);
            int gapFrames = Math.round(AudioMediaFormatUtility.getFramesInDuration(getAudioMediaFormat(), gapDuration));
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, sessionId, "Adding " + gapFrames + " frames to stream " + this.streamId);
            actualGapDuration = (long) (gapFrames * frameDuration);
        }

        if (logger.isDebugEnabled())
            LogUtility.debug(logger, sessionId, "Adding " + actualGapDuration + "ms silence to stream");

        // Advance stream time
        this.streamTime += actualGapDuration;

        // Queue ipcProcessor media gap message
        AudioGapPayload ipcMsgPayload = new AudioGapPayload();
        ipcMsgPayload.duration = actualGapDuration;
        MediaIpcMessage ipcMsg = new MediaIpcMessage();
        ipcMsg.messageType = MediaIpcMessageType.AUDIO_GAP;
        ipcMsg.sequenceNumber = this.ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionId, this.streamId);
        ipcMsg.sessionId = this.sessionId;
        ipcMsg.streamNumber = this.streamId;
        ipcMsg.timeStamp = this.streamTime;
        try
        {
            ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
            this.ipcMessageList.offer(ipcMsg);
        }
        catch (IOException x)
        {
            LogUtility.error(logger, sessionId, "Cannot create IPC message", x);
            // Rewind
            this.streamTime -= actualGapDuration;
            return 0L;
        }
        return actualGapDuration;
    }


    /**
     * Creates a stream without an audio format.
     * @param ipcContext IPC context for the stream
     */
    public RtpAudioIpcStream(MediaIpcStreamContext ipcContext)
    {
        super(ipcContext);
        this.rtpTimeStampIncrement = 0L;
        this.ptAudio = -1;
        this.ptComfortNoise = -1;
    }
    /**
     * Creates a stream with the given audio format.
     * @param ipcContext IPC context for the stream
     * @param audioMediaFormat audio format
     */
    public RtpAudioIpcStream(MediaIpcStreamContext ipcContext, AudioMediaFormat audioMediaFormat)
    {
        this(ipcContext);
        setAudioMediaFormat(audioMediaFormat);
    }


    @Override
    public AudioMediaFormat getAudioMediaFormat()
    {
        return this.audioMediaFormat;
    }
    public void setAudioMediaFormat(AudioMediaFormat audioMediaFormat)
    {
        if (isStarted())
            throw new IllegalStateException("Stream is in progress");

        // Set up payload types
        this.ptAudio = -1;
        this.ptComfortNoise = -1;

        // Parse custom properties
        if (audioMediaFormat.customProperties != null)
        {
            ByteArrayInputStream bais = new ByteArrayInputStream(audioMediaFormat.customProperties);
            try
            {
                Properties mfProps = new Properties();
                mfProps.loadFromXML(bais);
                String pv = mfProps.getProperty("rtp.audio.pt");
                if (pv != null)
                {
                    try
                    {
                        this.ptAudio = Integer.parseInt(pv.trim());
                    }
                    catch (NumberFormatException x)
                    {
                        throw new IllegalArgumentException("Bad audio payload type: " + pv, x);
                    }
                }
                pv = mfProps.getProperty("rtp.comfort.noise.pt");
                if (pv != null)
                {
                    try
                    {
                        this.ptComfortNoise = Integer.parseInt(pv.trim());
                    }
                    catch (NumberFormatException x)
                    {
                        throw new IllegalArgumentException("Bad CN payload type: " + pv, x);
                    }
                }
                // Default comfort noise payload type
                if (this.ptAudio != 13 && this.ptComfortNoise < 0)
                    this.ptComfortNoise = 13;
            }
            catch (IOException x)
            {
                throw new IllegalArgumentException("Missing audio format properties", x);
            }
        }

        this.audioMediaFormat = audioMediaFormat;
    }


    /**
     * Handle decoded audio packet from an RTP stream.
     * @param rtpPacket decoded RTP packet
     */
    public void handleRtpPacket(RtpPacket rtpPacket) 
    {
        // Bypass if stream not started or paused
        if (!isStarted() || isPaused())
            return;


        // Measure packet duration and check for stream delay
        if (this.rtpPacketDuration <= 0L)
        {
            initTimeProcessing(rtpPacket);
            if (this.rtpPacketDuration <= 0L)
                return;  // Packet unusable for timing
            // Fill the time before the first packet with silence
            long firstPacketDelay = System.currentTimeMillis() - this.streamTime;
            if (firstPacketDelay > 0L)
            {
                if (logger.isDebugEnabled())
                    LogUtility.debug(logger, sessionId, "First RTP packet delay " + firstPacketDelay + "ms");
                onGap(firstPacketDelay);
            }
        }


        // Handle lost packet
        if (rtpPacket == null)
        {
            this.streamTime += this.rtpPacketDuration;
            this.rtpTimeStamp += rtpTimeStampIncrement;

            // Consume a session topic sequence number
            this.ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionId, this.streamId);

            return;
        }


        // Handle comfort noise packet: update RTP time stamp only
        if (rtpPacket.getPayloadType() == this.ptComfortNoise)
        {
            this.rtpTimeStamp = rtpPacket.getTimeStamp();
            return;
        }
        // Filter out other irrelevant audio packets
        if (rtpPacket.getPayloadType() != this.ptAudio)
        {
            LogUtility.warn(logger, sessionId, "Dropping RTP packet with "
                + "PT=" + rtpPacket.getPayloadType() + ", accepting only PT=" + this.ptAudio);
            return;
        }
        if (rtpPacket.getPayload() == null)
        {
            LogUtility.warn(logger, sessionId, "Dropping RTP packet with missing audio samples");
            return;
        }


        // Mark: handle talkspurt gap with the previous packet but only after start
        if (rtpPacket.isMark() && this.rtpTimeStamp > 0L)
        {
            long silenceDuration = RtpMediaFormatUtility.getGapDuration(this.rtpTimeStamp, rtpPacket);

            // Advance for stream synchronization
            if (logger.isDebugEnabled())
                LogUtility.debug(logger, sessionId, "Silence duration " + silenceDuration + "ms on RTP mark");
            onGap(silenceDuration);
        }


        // Update RTP time stamp
        this.rtpTimeStamp = rtpPacket.getTimeStamp();

        // Update stream time
        this.streamTime += this.rtpPacketDuration;

        // Queue ipcProcessor audio packet message
        AudioSegmentPayload ipcMsgPayload = new AudioSegmentPayload();
        ipcMsgPayload.duration = this.rtpPacketDuration;
        ipcMsgPayload.samples = rtpPacket.getPayload();
        MediaIpcMessage ipcMsg = new MediaIpcMessage();
        ipcMsg.messageType = MediaIpcMessageType.AUDIO_SEGMENT;
        ipcMsg.sequenceNumber = this.ipcContext.sessionTopicSeqNoGenerator.getNextSeqNo(this.sessionId, this.streamId);
        ipcMsg.sessionId = this.sessionId;
        ipcMsg.streamNumber = this.streamId;
        ipcMsg.timeStamp = this.streamTime;
        try
        {
            ipcMsg.messagePayload = ipcMsgPayload.toByteArray();
        }
        catch (IOException x)
        {
            LogUtility.error(logger, sessionId, "Cannot create IPC message", x);
            return;
        }
        this.ipcMessageList.offer(ipcMsg);
    }


    /**
     * Immediately enqueue silence gap.
     * @param gapDuration time gap duration (ms)
     * @return the actual duration of the time gap (ms, may differ due to framing)
     */
    public long handleGap(long gapDuration) 
    {
        // Bypass if stream not started or paused
        if (!isStarted() || isPaused())
            return 0L;

        return onGap(gapDuration);
    }
}
