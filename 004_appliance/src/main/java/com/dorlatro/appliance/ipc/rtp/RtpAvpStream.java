/*
 * Couples an RTP packet channel, built on a packet pipe, with a media IPC stream supplied by a
 * subclass, and exposes the pair as a provider of media IPC messages. Packets from the channel go
 * to the subclass through onRtpPacket. Named and tone events go to an optional listener that may
 * be set or replaced at any time. The started and paused state lives in the media IPC stream, so
 * isStarted and isPaused ask it, and the provider methods delegate to it. Callers open the
 * channel, call read to pull packets, drive start, pause, resume and stop, and finally call close.
 */
package com.dorlatro.appliance.ipc.rtp;

import com.dorlatro.appliance.ipc.MediaIpcStream;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.protocol.rtp.RtpNamedEvent;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.RtpToneEvent;
import com.dorlatro.protocol.rtp.nio.RtpEventListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketChannel;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stream provider for a session
 */
public abstract class RtpAvpStream implements MediaIpcMessageProvider {
    
    protected static Logger logger = LoggerFactory.getLogger(RtpAvpStream.class);
    
    /**
     * Owned by this stream: it is created in the constructor and closed by close.
     */
    protected RtpPacketChannel rtpPacketChannel;
    
    protected String logTag;
    protected String label;
    /**
     * Only stored and logged here; subclasses decide what being inactive means for their output.
     */
    protected boolean inactive;
    /**
     * External listener for telephone events; while it is null, events are dropped.
     */
    protected RtpEventListener rtpEventListener;
    
    ///
    /// Abstract methods
    ///
    
    protected abstract MediaIpcStream getMediaIpcStream();
    
    protected abstract void onStart()
        throws IOException;
    
    protected abstract void onStop(long endTime);
    
    protected abstract void onPause();
    
    protected abstract void onResume(long resumeTime);
    
    /**
     * Called at the end of every flush, after the channel flush, whether or not that flush
     * succeeded.
     */
    protected abstract void onFlush();
    
    /**
     * Receives every packet the channel hands to its packet listener after open has run.
     */
    protected abstract void onRtpPacket(RtpPacket rtpPacket);
    
    ///
    /// RTP protected methods
    ///
    
    protected boolean isOpen()
    {
        return this.rtpPacketChannel.isOpen();
    }
    
    protected boolean isStarted()
    {
        return this.getMediaIpcStream().isStarted();
    }
    
    protected boolean isPaused()
    {
        return this.getMediaIpcStream().isPaused();
    }
    
    ///
    /// Constructor
    ///

    public RtpAvpStream(RtpPacketPipe rtpPacketPipe)
    {
        this.rtpPacketChannel = new RtpPacketChannel(rtpPacketPipe);
        // The local socket address is already known before open, and its text tags every log line
        // of this stream.
        this.logTag = this.rtpPacketChannel.getLocalSocketAddress().toString();
        this.label = null;
        this.inactive = false;
        this.rtpEventListener = null;
    }
    
    ///
    /// Property exchange methods
    ///
    
    public InetSocketAddress getRtpSocketAddress()
    {
        return this.rtpPacketChannel.getLocalSocketAddress();
    }
    
    public boolean isInactive()
    {
        return this.inactive;
    }
    
    public void setInactive(boolean inactive)
    {
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger,
                this.logTag,
                "RTP stream is " + (inactive ? "inactive" : "active"));
        }
        this.inactive = inactive;
    }
    
    public String getLabel()
    {
        return this.label;
    }
    
    public void setLabel(String label)
    {
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Label for RTP stream: " + label);
        }
        this.label = label;
    }
    
    public void setRtpEventListener(RtpEventListener rtpEventListener)
    {
        this.rtpEventListener = rtpEventListener;
    }

    public int getStreamId()
    {
        return this.getMediaIpcStream().getStreamId();
    }
    
    public long getStreamTime()
    {
        return this.getMediaIpcStream().getStreamTime();
    }
    
    ///
    /// Service methods
    ///
    
    public void open()
        throws IOException
    {
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Starting RTP service ... ");
        }
        
        this.rtpPacketChannel.open();
        // Listeners are attached only after the channel is opened; close removes them again.
        this.rtpPacketChannel.setRtpPacketListener(new RtpPacketListener() {
            public void handleRtpPacket(RtpPacket rtpPacket) {
                RtpAvpStream.this.onRtpPacket(rtpPacket);
            }
        });
        this.rtpPacketChannel.setRtpEventListener(new RtpEventListener() {
        
            // The field is read on each event rather than captured, so a listener set after open
            // still gets events.
            public void handleRtpNamedEvent(List<RtpNamedEvent> rtpEventList) {
                if (RtpAvpStream.this.rtpEventListener == null) {
                    return;
                }
                RtpAvpStream.this.rtpEventListener.handleRtpNamedEvent(rtpEventList);
            }
            
            public void handleRtpToneEvent(List<RtpToneEvent> rtpEventList) {
                if (RtpAvpStream.this.rtpEventListener == null) {
                    return;
                }
                RtpAvpStream.this.rtpEventListener.handleRtpToneEvent(rtpEventList);
            }
            
        });
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP service ready");
        }
        
    }
         
    public void close()
    {
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Ending RTP service ...");
        }

        // Stopping flushes the channel first, so buffered packets reach the IPC stream before the
        // channel closes.
        if (this.isStarted()) {
            this.stop(this.getMediaIpcStream().getStreamTime());
        }
        
        // The counters are taken before the channel is closed and compared afterwards. Any
        // difference between packets read and packets published is logged as stutter.
        long readCnt = this.rtpPacketChannel.getReadPacketCnt();
        long publishCnt = this.rtpPacketChannel.getPublishedPacketCnt();
        
        try {
            this.rtpPacketChannel.close();
        }
        catch(IOException e) {
            LogUtility.error(logger, this.logTag, "Unexpected", e);
        }
        // Clearing the listeners after close drops the channel's references back into this stream.
        this.rtpPacketChannel.setRtpPacketListener(null);
        this.rtpPacketChannel.setRtpEventListener(null);

        if (readCnt != publishCnt) {
            LogUtility.warn(logger,
                this.logTag,
                "RTP service done, stutter detected: " +
                    "read=" + readCnt +
                    ", published=" + publishCnt);
        }
        else if (logger.isDebugEnabled()) {
            LogUtility.debug(logger,
                this.logTag,
                "RTP service done: " +
                    "read=" + readCnt +
                    ", published=" + publishCnt);
        }
        
    }
    
    /**
     * Returns the packet count from the channel, or 0 when reading throws, so an error looks like
     * an empty read except in the log.
     */
    public int read()
    {
        int packetCnt = 0;
        try {
            packetCnt = this.rtpPacketChannel.read();
        }
        catch(IOException e) {
            LogUtility.error(logger, this.logTag, "Unexpected", e);
        }
        return packetCnt;
    }
    
    public void flush()
    {
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Flushing ...");
        }
        
        try {
            
            this.rtpPacketChannel.flush();
            
            // Any nonzero early, overflow or missing count produces one warning; for example,
            // early=0, overflow=2, missing=0 still warns.
            long earlyCnt = this.rtpPacketChannel.getEarlyPacketCnt();
            long overflowCnt = this.rtpPacketChannel.getOverflowPacketCnt();
            long missingCnt = this.rtpPacketChannel.getMissingPacketCnt();
            
            if (earlyCnt != 0 || overflowCnt != 0 || missingCnt != 0) {
                LogUtility.warn(logger,
                    this.logTag,
                    "RTP service stutter: " +
                        "early=" + earlyCnt +
                        ", overflow=" + overflowCnt +
                        ", missing=" + missingCnt);
            }
            
        }
        catch(IOException e) {
            LogUtility.error(logger, this.logTag, "Unexpected", e);
        }

        // Runs even after a channel flush failure, because that exception is caught above.
        this.onFlush();
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Flushed");
        }
        
    }
    
    public void start(String sessionId, int streamId, long streamStartTime)
        throws IOException
    {
        
        // A second start does nothing, so the first session id and stream id stay in effect.
        if (this.isStarted()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Starting RTP packet processing at " + streamStartTime);
        }
        
        // The media stream is started before onStart, so the hook already sees isStarted as true.
        this.getMediaIpcStream().start(sessionId, streamId, streamStartTime);
        this.onStart();
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Processing RTP packets now");
        }
        
    }

    public void stop(long endTime)
    {
        
        if (!this.isStarted()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Ceasing RTP packet processing at " + endTime);
        }
        
        // The flush pushes pending packets through while the media stream is still started; only
        // then do the hook and the media stream stop.
        this.flush();
        this.onStop(endTime);
        this.getMediaIpcStream().stop(endTime);
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP packet processing ended");
        }
        
    }

    public void pause()
    {
        
        // Pausing needs a stream that is started and not yet paused; in any other state it returns
        // without flushing.
        if (!this.isStarted() || this.isPaused()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Pausing RTP packet processing now");
        }
        
        this.flush();
        this.onPause();
        this.getMediaIpcStream().pause();
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP packet processing paused");
        }
        
    }
    
    public void resume(long resumeTime)
    {
        
        // Only a paused stream can resume, and it is flushed while the media stream is still
        // paused, before the hook and the media stream resume.
        if (!this.isPaused()) {
            return;
        }
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "Resuming RTP packet processing at " + resumeTime);
        }
        
        this.flush();
        this.onResume(resumeTime);
        this.getMediaIpcStream().resume(resumeTime);
        
        if (logger.isDebugEnabled()) {
            LogUtility.debug(logger, this.logTag, "RTP packet processing resumed");
        }
        
    }

    ///
    /// Provider methods
    ///
    
    @Override
    public long getFirstTimeStamp()
    {
        return this.getMediaIpcStream().getFirstTimeStamp();
    }
    
    @Override
    public long getLastTimeStamp()
    {
        return this.getMediaIpcStream().getLastTimeStamp();
    }

    /**
     * Message queries go straight to the media IPC stream, so they reflect what it has queued,
     * whatever the channel state.
     */
    @Override
    public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp, long toTimeStamp)
    {
        return this.getMediaIpcStream().getIpcMessages(fromTimeStamp, toTimeStamp);
    }
    
    @Override
    public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp)
    {
        return this.getMediaIpcStream().getIpcMessages(fromTimeStamp);
    }
    
    @Override
    public boolean hasIpcMessages()
    {
        return this.getMediaIpcStream().hasIpcMessages();
    }

}
