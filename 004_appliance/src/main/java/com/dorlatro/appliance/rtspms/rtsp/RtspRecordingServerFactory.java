/*
 * Builds one RtspRecordServer from the context's RTSP stack and a session manager factory, then
 * returns that same server from every getListener call.
 */
package com.dorlatro.appliance.rtspms.rtsp;

import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspListenerFactory;
import com.dorlatro.stream.rtsp.server.RtspRecordServer;

public class RtspRecordingServerFactory implements RtspListenerFactory {
	private RtspRecordServer rtspServer;
	
	public RtspRecordingServerFactory(RtspRecordingServerContext serverContext) {
		rtspServer =
			new RtspRecordServer(
				serverContext.rtspStack,
				new RtspRecordingSessinManagerFactory(serverContext));
	}

	@Override
	public RtspListener getListener() {
		return rtspServer;
	}
}
