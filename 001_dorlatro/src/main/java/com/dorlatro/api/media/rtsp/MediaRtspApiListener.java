/*
 * Callbacks for RTSP monitoring: connect and disconnect per session name, then per stream id a
 * start with an audio or data format, data chunks tagged by sequence and ordinal, and an end.
 */
package com.dorlatro.api.media.rtsp;

import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.media.DataMediaFormat;

public interface MediaRtspApiListener {
	
	// Connection lifecycle methods
	
	public void processConnected(String sessionName);
	
	public void processDisconnected(String sessionName);
	
	// Data lifecycle methods.
	
	public void processStartOfStream(int streamId, long startSequence, AudioMediaFormat mediaFormat);
	
	public void processStartOfStream(int streamId, long startSequence, DataMediaFormat mediaFormat);
	
	public void processStreamData(int streamId, long startSequence, long ordinal, byte[] data);
	
	public void processEndOfStream(int streamId);
	
}
