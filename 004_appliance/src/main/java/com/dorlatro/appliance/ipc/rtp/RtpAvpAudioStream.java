/*
 * Feeds RTP audio packets from a packet channel into an audio IPC stream, and fills inactive
 * periods with gaps. The constructor can read an optional XML property set carried in the audio
 * format and use it to set the payload type that the channel treats as named events. While the
 * stream is inactive, each flush reports the wall-clock time since the last mark as a gap and then
 * moves the mark forward. While the stream is active, a flush only moves the mark to now.
 */
package com.dorlatro.appliance.ipc.rtp;

import com.dorlatro.appliance.ipc.MediaIpcStream;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Audio stream packaging RTP packets into IPC messages
 */
public class RtpAvpAudioStream extends RtpAvpStream {
    private RtpAudioIpcStream audioIpcStream;
    /**
     * Wall-clock mark in milliseconds from which the next inactive gap is measured; flushes bring
     * it up to the current time.
     */
    private long inactiveTime;
     
    protected MediaIpcStream getMediaIpcStream()
    {
        return this.audioIpcStream;
    }
    
    ///
    /// Abstract methods
    ///
    
    protected void onStart()
        throws IOException
    {
        // Only an inactive stream needs a starting mark here; an active stream gets its mark at
        // its first flush.
        if (this.isInactive()) {
            this.inactiveTime = System.currentTimeMillis();
        }
    }
    
    protected void onStop(long endTime)
    {
        // Nothing to do ...
    }
    
    protected void onPause()
    {
        // Nothing to do ...
    }
    
    protected void onResume(long resumeTime)
    {
        // Nothing to do ...
    }
    
    protected void onFlush()
    {
        
        // While the stream is active, packets carry the timing, so the mark is only moved up to
        // now.
        if (!this.isInactive()) {
            this.inactiveTime = System.currentTimeMillis();
            return;
        }
        
        long gapDuration = System.currentTimeMillis() - this.inactiveTime;
        // A zero or negative elapsed time emits no gap, for example two flushes within the same
        // millisecond.
        if (gapDuration <= 0) {
            return;
        }
        
        this.audioIpcStream.handleGap(gapDuration);
        // Advancing by the reported duration sets the mark to the current time. For example, mark
        // 1000 and now 1500 give a 500 ms gap and a new mark of 1500, so the next flush counts
        // only time after that.
        this.inactiveTime += gapDuration;
        
    }
    
    protected void onRtpPacket(RtpPacket rtpPacket)
    {
        this.audioIpcStream.handleRtpPacket(rtpPacket);
    }
    
    ///
    /// Constructor
    ///

    public RtpAvpAudioStream(RtpPacketPipe rtpPacketPipe, RtpAudioIpcStream audioIpcStream)
    {
        
        super(rtpPacketPipe);
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP Audio Stream initialising ...");
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, audioIpcStream.getAudioMediaFormat().toString());
        }
        
        this.audioIpcStream = audioIpcStream;
        this.inactiveTime = 0;
        
        // The custom properties are read as an XML properties document; when they are absent, the
        // channel keeps its own named-event payload type.
        byte[] amfCustomProperties = audioIpcStream.getAudioMediaFormat().customProperties;
        if (amfCustomProperties != null) {
            
            ByteArrayInputStream bais = new ByteArrayInputStream(amfCustomProperties);
    
            try {
                
                Properties mfProps = new Properties();
                mfProps.loadFromXML(bais);
                
                String pv = mfProps.getProperty("rtp.named.event.pt");
                if (pv != null) {
        
                    int rtpNamedEventPt = 0;
                    try {
                        // A value that is not an integer after trimming aborts construction with
                        // an IllegalArgumentException.
                        rtpNamedEventPt = Integer.parseInt(pv.trim());
                    }
                    catch(NumberFormatException e) {
                        throw new IllegalArgumentException("Bad audio payload type: " + pv,e);
                    }
                    // A negative value selects a fixed default payload type instead.
                    if (rtpNamedEventPt < 0) {
                        rtpNamedEventPt = 0x65;
                    }
                    
                    this.rtpPacketChannel.setRtpNamedEventPt(rtpNamedEventPt);
                    
                    if (logger.isDebugEnabled()) {
                        LogUtility.debug(logger, this.logTag, "RTP telephone-event payload type: " + rtpNamedEventPt);
                    }
                    
                }
                
            }
            catch(IOException e) {
                // loadFromXML reports malformed XML as an IOException, so bad property content
                // also ends here.
                throw new IllegalArgumentException("Missing audio format properties", e);
            }
            
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP Audio Stream ready");
        }
        
    }
    
}
