package com.talnetix.dom.telephony.genv.ni;

/**
 * Connects the recorder to one embedded media server (RTP, RTSP, SIP, VRP):
 * configures it from the recorder's settings, starts and stops it.
 *
 */
public interface GenVConnector {

	/**
	 * Configure the server from the recorder's settings; a disabled server is not configured.
	 */
	void init(GenVConnectorContext conContext);

	/**
	 * Start the configured server.
	 */
	void startProcessing();

	/**
	 * Stop the server once its sessions are complete.
	 */
	void stopProcessing();

	/**
	 * Drop the configuration.
	 */
	void fini();
}
