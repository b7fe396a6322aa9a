package com.talnetix.dom.monitor.rtsp;

import com.talnetix.app.common.property.Messages;
import com.talnetix.base.audio.MediaFormat;
import com.talnetix.base.exception.MonitoringDisabledException;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.monitor.MonitorClient;
import com.talnetix.dom.recorder.Recorder;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;
import com.dorlatro.stream.spp.SppControlPacket;
import com.dorlatro.stream.spp.SppMediaPacket;
import com.dorlatro.stream.spp.SppPacketEncoder;
import com.dorlatro.stream.spp.SppStreamActionType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class represents a monitoring session.
 * 
 */
class RtspMonitorSession  
	extends MonitorClient {

	/**
	 * Logging services
	 */
	private static Logger logger = LoggerFactory
		.getLogger("com.talnetix.dom.monitor.rtsp");
	
	/**
	 * Associated Session 
	 */
	private RtspServerSessionHelper sessionHelper;
		
	/**
	 * Interleaved channel of RTSP stream
	 */
	private int interleavedChannel;

	/**
	 * ID of this recorder (from database)
	 */
	private int recorderId;
	
	/**
	 * Sequence number of SPP packet
	 */
	private int packetSeqNo; 
	
	/**
	 * Constructor.
	 * 
	 * @param interleavedChannel RTSP interleaved channel for SPP stream
	 * @param sessionHelper RTSP server session helper
	 */
	public RtspMonitorSession(int interleavedChannel, RtspServerSessionHelper sessionHelper) {
		if( logger.isDebugEnabled() ) {
			logger.debug("RTSP Monitor Session starting for client " + 
				sessionHelper.getRemoteAddress()); 
		}
		
		this.sessionHelper = sessionHelper;
		this.interleavedChannel = interleavedChannel;
		
		recorderId = EmbeddedDB.getInstance().getGeneralSettings().getRecorderID();
		packetSeqNo = 0;
	}
	
    /**
     * Enables monitoring for an active call on a channel.
     * 
     * @param recorderChannel Media channel to enable
     * @return true if monitoring is enabled, false otherwise
     * @throws MonitoringDisabledException monitoring of channel disallowed
     */
    @Override
    public boolean startMonitoring(int recorderChannel)
    	throws MonitoringDisabledException {
		if(logger.isDebugEnabled()) {
			logger.debug("Start RTSP monitoring channel " + recorderChannel);
		}
		
    	if(Recorder.getInstance().isMonitoringEnabled(recorderChannel)==false) {
        	logger.error("Monitoring not allowed on channel: " + recorderChannel + 
        		". Check extension policies.");
        	
            throw new MonitoringDisabledException(Messages
                .getString("LogControl.Policy_prevents_monitoring"));
    	}
    	
    	/// Stop an active session before setting up new monitoring.
    	///
		if(isMonitoringInProgress()) {
			if(stopMonitoring() == false) {
		    	logger.error("Unable to stop monitoring on channel: " + recorderChannel);
		    	return false;
			}
		}
    	    	
		// Begin recording media for this channel
    	try {
    		enableMediaRecording(recorderChannel);
        } catch(TelephonyProviderException e) {
    		// Unexpected exception
    		logger.error("Unexpected", e);
    		return false;
        }

        // Enable monitoring of calls for this recorder
        enableCallMonitoring(recorderChannel);
 
		if( logger.isInfoEnabled() ) {
			logger.info("Start RTSP streaming channel " + recorderChannel +
				" to " + sessionHelper.getRemoteAddress());
        }
		
    	return true;   	
    }
    
    /**
     * Ends a previous monitoring session and disables media recording
     * of the monitored channel.
     * 
     * @return true if monitoring was stopped, false otherwise
     */
    @Override
    public boolean stopMonitoring() { 
    	if(isMonitoringInProgress()==false) {
    		// Nothing to stop
    		return true;
    	}
    	    	
		if(logger.isDebugEnabled()) {
			logger.debug("Stop RTSP monitoring channel: " + getMonitoredChannel());
		}
		int recorderChannel = getMonitoredChannel();
		try {
			disableMediaRecording(getMonitoredChannel());
        } catch(TelephonyProviderException e) {
    		// Unexpected exception
    		logger.error("Unexpected", e);
    		return false;
        }
        
        // Disable monitoring of calls for this recorder
		disableCallMonitoring(recorderChannel);
		
		if(logger.isInfoEnabled()) {
			logger.info("End RTSP streaming channel " + recorderChannel +
				" to " + sessionHelper.getRemoteAddress());
		}
    	return true;   	 
    }

    /**
     * @see com.talnetix.dom.monitor.MonitorClient#handleNewStream(long, int, int, com.talnetix.base.audio.MediaFormat)
     */
    @Override
    public void handleNewStream(long time, int channelId, int streamId, MediaFormat format) {
    	SppControlPacket scp = new SppControlPacket();
    	scp.setSeqNo(packetSeqNo);
    	scp.setRecorderId(recorderId);
    	scp.setChannelNumber(channelId);
    	scp.setStreamId(streamId);
    	scp.setStreamAction(SppStreamActionType.ADD);
    	scp.setCodecName(format.codec);
    	byte[] scpBytes = SppPacketEncoder.getBytes(scp);
    	
		sessionHelper.send( (byte)interleavedChannel, scpBytes);
		
    	packetSeqNo++;   	
    }
    
    /**
     * @see com.talnetix.dom.monitor.MonitorClient#handleNewMediaFormat(int, int, com.talnetix.base.audio.MediaFormat)
     */	
    @Override
    public void handleNewMediaFormat(int channelId, int streamId, MediaFormat format) {
    	SppControlPacket scp = new SppControlPacket();
    	scp.setSeqNo(packetSeqNo);
    	scp.setRecorderId(recorderId);
    	scp.setChannelNumber(channelId);
    	scp.setStreamId(streamId);
    	scp.setStreamAction(SppStreamActionType.CHANGE);
    	scp.setCodecName(format.codec);
    	byte[] scpBytes = SppPacketEncoder.getBytes(scp);
    	
		sessionHelper.send( (byte)interleavedChannel, scpBytes);
		
    	packetSeqNo++;   	
    }
    
    /**
     * @see com.talnetix.dom.monitor.MonitorClient#handleMedia(long, int, int, byte[], int)
     */
    @Override
    public void handleMedia(long time, int channelId, int streamId, 
    	byte[] mediaBuffer, int bufferContent) {
        
    	SppMediaPacket smp = new SppMediaPacket();
  	
		smp.setSeqNo(packetSeqNo);
		smp.setRecorderId(recorderId);
		smp.setChannelNumber(channelId);
		smp.setStreamId(streamId);
		smp.setTimeStamp(time);
	
		switch(bufferContent) {
			case 1:
			case 2:
			case 3:
				smp.setMediaSamples(mediaBuffer);
				break;
			default:
				break;
		}
		
		byte[] smpBytes = SppPacketEncoder.getBytes(smp);
        
		sessionHelper.send( (byte)interleavedChannel, smpBytes);
    	
		packetSeqNo++;   	
    }
    
    /**
     * @see com.talnetix.dom.monitor.MonitorClient#handleTerminateStream(long, int, int)
     */
    @Override
    public void handleTerminateStream(long time, int channelId, int streamId) {
    	SppControlPacket scp = new SppControlPacket();
    	scp.setSeqNo(packetSeqNo);
    	scp.setRecorderId(recorderId);
    	scp.setChannelNumber(channelId);
    	scp.setStreamId(streamId);
    	scp.setStreamAction(SppStreamActionType.REMOVE);
    	byte[] scpBytes = SppPacketEncoder.getBytes(scp);
    	
		sessionHelper.send( (byte)interleavedChannel, scpBytes);
		
    	packetSeqNo++;   	
    }
    
    /**
     * @see com.talnetix.dom.monitor.MonitorClient#handleCallComplete(long, int)
     */
    @Override
    public void handleCallComplete(long time, int channelId) {
		packetSeqNo = 0;
    }
    
    /**
     * @see com.talnetix.dom.monitor.MonitorClient#toString()
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer();
        
        sb.append("RTSP Monitor Session ");
       
        sb.append("[");
        sb.append("Channel = ");
        sb.append(getMonitoredChannel());
        sb.append("]");
        
        return sb.toString();     
    }
    
}


// end of file
