package com.talnetix.dom.monitor.rtsp;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspListenerFactory;
import com.dorlatro.stream.rtsp.server.RtspPlayServer;

/**
 * This class implements a RTSP Listener Factory for monitoring calls via an
 * RTSP stream. Monitoring clients will create a couple requests:
 * <ul>
 * <li>SETUP, which allows the stream to transmit to the appropriate client.
 * Note: SPP data is transmitted interleaved on the RTSP channel. Messages will
 * be described in the interleaved channel requested by the client.</li>
 * <li>PLAY, whose general definition is inappropriate to monitoring calls.
 * For monitoring it just means I'd like to play that channel. If the channel
 * is available, content will begin to be received by the streaming client.</li>
 * <li>TEARDOWN, to cancel a call monitoring.</li>
 * </ul>
 * Note: PAUSE is not supported, so there is no rewind or fast forward.
 *
 */
class RtspMonitorListenerFactory implements RtspListenerFactory {

	private RtspStack rtspStack;

	private RtspMonitorSessionManagerFactory sessionManagerFactory;

	/**
	 * Constructor
	 *
	 * @param rtspStack used by RTSP listener for start and stop
	 */
	public RtspMonitorListenerFactory(RtspStack rtspStack) {
		this.rtspStack = rtspStack;
		this.sessionManagerFactory = new RtspMonitorSessionManagerFactory();
	}

	/**
     * Using the Sessions Manager Factory, gets the play server listener
	 *
	 * @return RtspPlayServer listener
     */
	public RtspListener getListener() {
		return new RtspPlayServer(rtspStack, sessionManagerFactory);
	}
}


// end of file
