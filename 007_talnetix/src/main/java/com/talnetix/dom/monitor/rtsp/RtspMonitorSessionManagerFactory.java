package com.talnetix.dom.monitor.rtsp;

import com.dorlatro.stream.rtsp.server.RtspPlaySessionManager;
import com.dorlatro.stream.rtsp.server.RtspPlaySessionManagerFactory;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

/**
 * This class represents a RTSP Play Session Factory.
 * 
 */
class RtspMonitorSessionManagerFactory implements RtspPlaySessionManagerFactory { 
	
	/**
	 * Constructor.
	 * 
	 */
	public RtspMonitorSessionManagerFactory() {	
	}
	
	/**
	 * Constructs and returns a new RTSP Play Session Manager based 
	 * on the session helper.
	 * 
	 * @param sessionHelper RTSP server session helper
	 * @return Created RTSP Play Session Manager
	 */
	public RtspPlaySessionManager getSessionManager(RtspServerSessionHelper sessionHelper) {	
		RtspMonitorSessionManager rtspSessionManager = 
			new RtspMonitorSessionManager(sessionHelper);
		
		return rtspSessionManager;
	}
}


// end of file
