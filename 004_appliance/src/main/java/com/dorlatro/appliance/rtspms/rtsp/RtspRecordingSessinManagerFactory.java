/*
 * Creates a new RtspRecordingSessionManager on each getSessionManager call. Every manager shares
 * the single context given at construction, paired with the session helper passed in for that
 * call.
 */
package com.dorlatro.appliance.rtspms.rtsp;

import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionManager;
import com.dorlatro.stream.rtsp.server.RtspRecordSessionManager;
import com.dorlatro.stream.rtsp.server.RtspRecordSessionManagerFactory;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

class RtspRecordingSessinManagerFactory implements RtspRecordSessionManagerFactory {
	private RtspRecordingServerContext serverContext;

	public RtspRecordingSessinManagerFactory(
			RtspRecordingServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public RtspRecordSessionManager getSessionManager(
			RtspServerSessionHelper sessionHelper) {
		return new RtspRecordingSessionManager(serverContext, sessionHelper);
	}
}
