package com.talnetix.dom.monitor.rtsp;

import com.talnetix.base.exception.MonitoringDisabledException;
import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspServerTransaction;
import com.dorlatro.stream.rtsp.server.RtspPlaySessionManager;
import com.dorlatro.stream.rtsp.server.RtspServerSessionHelper;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.util.CharsetUtil;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class implements session services.
 * 
 * 
 */
class RtspMonitorSessionManager 
  implements RtspPlaySessionManager {
	
	/**
	 * Logging services
	 */
	private static Logger logger = LoggerFactory
		.getLogger("com.talnetix.dom.monitor.rtsp");
	
	/**
	 * Session Helper
	 */
	private RtspServerSessionHelper sessionHelper;
	
	/**
	 * Starting recorder channel number
	 */
	private int startChannel;

	/**
	 * Ending recorder channel number
	 */
	private int endChannel;
	
	/**
	 * Sessions managed by Session Manager
	 */
	private Map<String,RtspMonitorSession> sessionsMap;
	
	/**
	 * Obtain a URI object 
	 * 
	 * @param uri URI string
	 * @return URI object, or null if the string is not a valid URI
	 */
	private URI getURI(String uri) {
		try {
			return new URI(uri);			
		} catch(URISyntaxException e) {
			return null;
		}
	}

	/**
	 * Derives the channel ID from the URI
	 * 
	 * @param uri URI associated with request
	 * @return Channel ID (startChannel-1 means no valid value specified)
	 */
	private int getChannel(URI uri) {
		int channelId = startChannel-1;
		
		String path = uri.getPath();
		if(!path.startsWith("/monitor/")) {
			return channelId;
		}
		
		path = path.replace("/monitor/", "");
		try {
			channelId = Integer.parseInt(path);
		} catch(NumberFormatException e) {}
		
		return channelId;
	}
	
	/**
	 * Returns true if the URI is valid
	 * 
	 * @param uri URI
	 * @return true if URI is valid
	 */
	private boolean isValidUri(URI uri) {
		int channelId=getChannel(uri);
		return( channelId>=startChannel && channelId<=endChannel );
	}
	
	/**
	 * Constructor.
	 * 
	 * @param sessionHelper RTSP Server Session Helper for this session
	 */
	public RtspMonitorSessionManager(RtspServerSessionHelper sessionHelper) {
		if( logger.isDebugEnabled() ) {
			logger.debug("RTSP Session Manager starting"); 
		}
		
		this.sessionHelper = sessionHelper;
		
		ChannelConfiguration cc = 
			EmbeddedDB.getInstance().getChannelConfiguration();
		this.startChannel = cc.getStartChannel();
		this.endChannel = cc.getChannelCount();
		sessionsMap = new Hashtable<String,RtspMonitorSession>();
	}
	
	/**
	 * Get session helper object
	 * 
	 * @return session helper
	 */
	public RtspServerSessionHelper getSessionHelper() {
		return sessionHelper;
	}
	
	/**
	 * Returns true if DESCRIBE is allowed
	 *
	 * @return true if allowed
	 */
	public boolean isDescribeAllowed() {
		return true;
	}
	
	/**
	 * Returns true if SETUP is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isSetupAllowed() {
		return true;
	}
	
	/**
	 * Returns true if PLAY is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isPlayAllowed() {
		return true;
	}
	
	/**
	 * Returns true if PAUSE is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isPauseAllowed() {
		return false;
	}
	
	/**
	 * Returns true if TEARDOWN is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isTeardownAllowed() {
		return true;
	}
	
	/**
	 * Returns true if GET_PARAMETER is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isGetParameterAllowed() {
		return false;
	}
	
	/**
	 * Returns true if SET_PARAMETER is allowed
	 * 
	 * @return true if allowed
	 */
	public boolean isSetParameterAllowed() {
		return false;
	}
	
	/**
	 * Process a DESCRIBE request.
	 * 
	 * Verifies the requested channel and replies with a fixed SDP
	 * description of the monitoring stream.
	 * 
	 * @param httpRequest RTSP DESCRIBE request
	 * @return RTSP DESCRIBE response
	 */
	public FullHttpResponse processDescribe(FullHttpRequest httpRequest) {
		
		URI uri = getURI(httpRequest.uri());
		if(uri == null) {
			// 404
			return RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.NOT_FOUND);
		}
	
		if(!isValidUri(uri)) {
			// 404
			return RtspUtility.getResponse(
   				httpRequest, RtspResponseStatuses.NOT_FOUND);
		}
			
		// Construct a SDP Response
		//
		StringBuffer sb = new StringBuffer();
		sb.append("v=0\r\n");
		sb.append("o=- 0 0 IN IP4 " + uri.getHost() + "\r\n");
		sb.append("s=Live Stream\r\n");
		sb.append("t=0 0\r\n");
		sb.append("a=control:" + httpRequest.uri() + "\r\n");
		sb.append("a=range:npt=now-\r\n");
		
		// audio stream with dynamic payload type 99
		sb.append("m=audio 0 TRVR/SP/TCP 99\r\n");

		ByteBuf bb = Unpooled.copiedBuffer(sb.toString(), CharsetUtil.US_ASCII);
		
		// Build
		return RtspUtility.getResponse(
			httpRequest, RtspResponseStatuses.OK, 
			"application/sdp", bb);		
	}
	
	/**
	 * Process a SETUP request.
	 *
	 * @param httpRequest RTSP SETUP request
	 * @return RTSP SETUP response
	 */
	public FullHttpResponse processSetup(FullHttpRequest httpRequest) {
		
		HttpHeaders httpHeaders = httpRequest.headers();
		
		/// Get the session ID
		String sid = httpHeaders.get(RtspHeaderNames.SESSION);
		if(sid == null) {
			// 400 Bad Request
			return RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.BAD_REQUEST);	
		}
		
		/// Do we have this session?
		///
		RtspMonitorSession rtspSession = 
			(RtspMonitorSession)sessionsMap.get(sid);
		if(rtspSession != null) {
			// 455 Method Not Valid in This State
			// The session is already set up.
			FullHttpResponse httpResponse = RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.METHOD_NOT_VALID);
			httpResponse.headers().add("Allow", "PLAY, TEARDOWN");
			return httpResponse;	
		}
		
		/// Determine which Transport Protocol is specified
		///
		String acceptedTransport = null;
        String requestedTransports =  
			httpHeaders.get(RtspHeaderNames.TRANSPORT);
        String requestedTransportsList[] = 
        	requestedTransports.split(",");
		
        int interleavedChannel = 0;
        for(String t:requestedTransportsList) {
        	String[] tParts = t.split(";");
        	if("TRVR/SP/TCP".compareTo(tParts[0])==0) {
        		if(t.indexOf("interleaved") >= 0) {
        			acceptedTransport = t;
        			// Example: TRVR/SP/TCP;unicast;interleaved=0-1
        			for(String p:tParts) {
        				if(p.startsWith("interleaved")) {
        					String c = p.substring(p.indexOf("=")+1);
        					if(c.indexOf('-') >= 0) {
        						c = c.substring(0, c.indexOf('-'));
        					}
							try {
        						interleavedChannel = Integer.parseInt(c);
							} catch(NumberFormatException e) {
								acceptedTransport = null;
							}
        					break;
        				}
        			}
        			break;
         		}
        	}
        }
        
        if(acceptedTransport==null) {
	    	// 461 Unsupported Transport
        	return RtspUtility.getResponse(
	    		httpRequest, 
	    		RtspResponseStatuses.UNSUPPORTED_TRANSPORT);   
        }
        
        /// Construct a play session list.   	
        ///
        rtspSession = new RtspMonitorSession(interleavedChannel, sessionHelper);
        sessionsMap.put(sid, rtspSession);
              
        // 200 Response.
        FullHttpResponse httpResponse = RtspUtility.getBaseResponse(
        	httpRequest, RtspResponseStatuses.OK);

        // Add additional headers in response..    	
    	httpResponse.headers().add("Transport", acceptedTransport);
    	
    	// no content length header
    	httpResponse = RtspUtility.addNoContent(httpResponse);
    	
        return httpResponse;
	}
	
	/**
	 * Process a PLAY request.
	 *
	 * @param httpRequest RTSP PLAY request
	 * @return RTSP PLAY response
	 */
	public FullHttpResponse processPlay(FullHttpRequest httpRequest) {
		
		URI uri = getURI(httpRequest.uri());
		if(uri == null) {
			// 404
			return RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.NOT_FOUND);
		}
	
		int recorderChannel = getChannel(uri); 
		if(recorderChannel < startChannel) {
			// 404
			return RtspUtility.getResponse(
   				httpRequest, RtspResponseStatuses.NOT_FOUND);
		}
    	
    	/// Get the session ID, start playing the streams
    	///
    	HttpHeaders httpRequestHeaders = httpRequest.headers();
		String sid = httpRequestHeaders.get(RtspHeaderNames.SESSION);
		if(sid == null) {
			// 400 Bad Request
			return RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.BAD_REQUEST);	
		}
		
		/// Do we have this session?
		///
		RtspMonitorSession rtspSession = 
			(RtspMonitorSession)sessionsMap.get(sid);
		if(rtspSession == null) {
			// 454 Session Not Found
		    return RtspUtility.getResponse(
			   	httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND);
		}
     	
		/// Start monitoring the requested channel.
		///
		try {
			if(!rtspSession.startMonitoring(recorderChannel)) {
				return RtspUtility.getResponse(
					httpRequest, RtspResponseStatuses.INTERNAL_SERVER_ERROR);	
			}
		} catch(MonitoringDisabledException e) {
			// Monitoring disallowed by policy; already logged by the session
		}
	
        // 200 Response.
        return RtspUtility.getResponse(
           	httpRequest, RtspResponseStatuses.OK);
	}
	
	/**
	 * Process a PAUSE request.
	 *
	 * @param httpRequest RTSP PAUSE request
	 * @return RTSP PAUSE response
	 */
	public FullHttpResponse processPause(FullHttpRequest httpRequest) {
		// Not implemented. 

		return null;
	}
	
	/**
	 * Process a TEARDOWN request.
	 *
	 * @param httpRequest RTSP TEARDOWN request
	 * @return RTSP TEARDOWN response
	 */
	public FullHttpResponse processTeardown(FullHttpRequest httpRequest) {
		
		HttpHeaders httpHeaders = httpRequest.headers();

		/// Get the session ID
		String sid = httpHeaders.get(RtspHeaderNames.SESSION);
		if(sid == null) {
			// 400 Bad Request
			return RtspUtility.getResponse(
				httpRequest, RtspResponseStatuses.BAD_REQUEST);	
		}
		
		/// Do we have this session?
		///
		RtspMonitorSession rtspSession = 
			(RtspMonitorSession)sessionsMap.remove(sid);
		if(rtspSession == null) {
			// 454 Session Not Found
		    return RtspUtility.getResponse(
			   	httpRequest, RtspResponseStatuses.SESSION_NOT_FOUND);
		}
		
		/// Stop monitoring.
		///
		if(!rtspSession.stopMonitoring()) {
			return RtspUtility.getResponse(
				httpRequest, 
				RtspResponseStatuses.INTERNAL_SERVER_ERROR);	
		}

        // 200 Response.
        return RtspUtility.getResponse(
           	httpRequest, RtspResponseStatuses.OK);
	}
	
	/**
	 * Process a GET_PARAMETER request.
	 *
	 * @param httpRequest RTSP GET_PARAMETER request 
	 * @return RTSP GET_PARAMETER response
	 */
	public FullHttpResponse processGetParameter(FullHttpRequest httpRequest) { 
		// Not implemented.

		return null;
	} 
	
	/**
	 * Process a SET_PARAMETER request.
	 *
	 * @param httpRequest RTSP SET_PARAMETER request 
	 * @return RTSP SET_PARAMETER response
	 */
	public FullHttpResponse processSetParameter(FullHttpRequest httpRequest) {
		// Not implemented.

		return null;
	}
	
	/**
	 * Process a connection setup between the client and server.
	 *
	 * @param remoteAddress Socket address of remote 
	 * @param txn Corresponding server transaction
	 */
	public void processConnect(InetSocketAddress remoteAddress,
		RtspServerTransaction txn) {
		logger.info("RTSP monitoring client connected: " + remoteAddress);
	}
	
	/**
	 * Process a connection teardown between the client and server (socket 
	 * connection no longer available). 
	 *
	 * @param remoteAddress Socket address of remote 
	 */
	public void processDisconnect(InetSocketAddress remoteAddress) {
		logger.info("RTSP monitoring client disconnected: " + remoteAddress);

		if(sessionsMap.isEmpty()) {
			return;
		}
		
		/// Stop all RTSP monitor sessions
		///
		logger.warn("Ending " + sessionsMap.size() + 
			" RTSP streaming sessions on disconnect from client " + remoteAddress);
		  	
		Set<String> sidSet = sessionsMap.keySet();
		RtspMonitorSession rtspSession;
		
		for(String sid:sidSet) {
			rtspSession = (RtspMonitorSession)sessionsMap.get(sid);
			rtspSession.stopMonitoring();
		}
		sessionsMap.clear();
	}

	/**
	 * Process a response from the monitoring site.
	 *
	 * @param httpResponse Processed response
	 * @return Monitor request 
	 */
	public FullHttpRequest processResponse(FullHttpResponse httpResponse) {
		// Not needed. Play sessions do not send requests and hence 
		// do not receive responses.

		return null;
	}
	
	/**
	 * Processes a problem with this session. 
	 *
	 * @param t Reported throwable
	 */
	public void processException(Throwable t) {
		/// Stop all RTSP monitor sessions
		///
		if(sessionsMap.isEmpty()) {
			return;
		}
		
		logger.warn("Ending " + sessionsMap.size() + 
			" RTSP streaming sessions on exception", t);
		  	
		Set<String> sidSet = sessionsMap.keySet();
		RtspMonitorSession rtspSession;
		
		for(String sid:sidSet) {
			rtspSession = (RtspMonitorSession)sessionsMap.get(sid);
			rtspSession.stopMonitoring();
		}
		sessionsMap.clear();
	}
}


// end of file
