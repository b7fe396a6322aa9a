package com.dorlatro.stream.rtsp.server;

/**
 * An interface that represents the factory that creates RTSP play server
 * session managers when a new client connects.
 */
public interface RtspPlaySessionManagerFactory
{
	/**
	 * Factory method that returns a new RTSP client play server session manager
	 * @param sessionHelper The session helper object to be associated with the new
	 *        session manager
	 * @return A new RTSP client play server session manager
	 */
	public RtspPlaySessionManager getSessionManager (RtspServerSessionHelper sessionHelper);
}
