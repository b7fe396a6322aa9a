package com.dorlatro.stream.rtsp.server;

import com.dorlatro.stream.rtsp.nio.RtspServerTransaction;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;

import java.net.InetSocketAddress;

/**
 * Interface expected by an RTSP play server. Once created an RTSP play
 * server may receive any number of RTSP requests/responses from the
 * multitude of client sessions. The stream type the server handles
 * dictates the meaning of specific RTSP requests.<br/>
 * <br/>
 * Each RTSP connection to the server has its own session manager
 * (obtained from the RtspPlaySessionManagerFactory). Thus all
 * information associated with a connection is handled by this
 * object.<br/>
 * <br/>
 * The utility of this class is that it isolates the implementer from
 * details common to all RTSP play servers.
 */
public interface RtspPlaySessionManager
{
	/**
	 * Obtain a reference to the RTSP session helper.
	 * @return The RTSP session helper
	 */
	public RtspServerSessionHelper getSessionHelper ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * DESCRIBE method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isDescribeAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * SETUP method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isSetupAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * PLAY method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isPlayAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * PAUSE method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isPauseAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * TEARDOWN method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isTeardownAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * SET_PARAMETER method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isSetParameterAllowed ();
	
	/**
	 * Interrogate the current session manager to determine if the
	 * GET_PARAMETER method is valid given the current session state.
	 * @return true or false
	 */
	public boolean isGetParameterAllowed ();
	
	/**
	 * Process a received DESCRIBE request. The session manager may
	 * return any status code however the Content-Type header field must
	 * indicate "application/sdp" when the status is OK.
	 * @param httpRequest The received DESCRIBE request
	 * @return A response
	 */
	public FullHttpResponse processDescribe (FullHttpRequest httpRequest);
	
	/**
	 * Process a received SETUP request. The session manager may
	 * return any status code however if OK then the return status
	 * must include a session ID.
	 * @param httpRequest The received SETUP request
	 * @return A response
	 */
	public FullHttpResponse processSetup (FullHttpRequest httpRequest);
	
	/**
	 * Process a received PLAY request. The session manager may
	 * return any status code.
	 * @param httpRequest The received PLAY request
	 * @return A response
	 */
	public FullHttpResponse processPlay (FullHttpRequest httpRequest);
	
	/**
	 * Process a received PAUSE request. The session manager may
	 * return any status code.
	 * @param httpRequest The received PAUSE request
	 * @return A response
	 */
	public FullHttpResponse processPause (FullHttpRequest httpRequest);
	
	/**
	 * Process a received TEARDOWN request. The session manager may
	 * return any status code.
	 * @param httpRequest The received TEARDOWN request
	 * @return A response
	 */
	public FullHttpResponse processTeardown (FullHttpRequest httpRequest);
	
	/**
	 * Process a received SET_PARAMETER request. The session manager may
	 * return any status code.
	 * @param httpRequest The received SET_PARAMETER request
	 * @return A response
	 */
	public FullHttpResponse processSetParameter (FullHttpRequest httpRequest);
	
	/**
	 * Process a received GET_PARAMETER request. The session manager may
	 * return any status code.
	 * @param httpRequest The received GET_PARAMETER request
	 * @return A response
	 */
	public FullHttpResponse processGetParameter (FullHttpRequest httpRequest);
	
	/**
	 * Process a response to an outbound request.
	 * @param httpResponse The response
	 * @return A new request (or null)
	 */
	public FullHttpRequest processResponse (FullHttpResponse httpResponse);
	
	/**
	 * Process a connection event. The rationale of this method is that
	 * it provides a way to indicate when the new RTSP connection has
	 * been connected.
	 * @param remoteAddress Address of the remote node
	 * @param serverTransaction The server transaction reference in case
	 *        the session manager wants to initiate unilateral RTSP
	 *        messages
	 */
	public void processConnect (InetSocketAddress remoteAddress, RtspServerTransaction serverTransaction);
	
	/**
	 * Process a disconnection event. The rationale of this method is that
	 * it provides a way to indicate when the RTSP connection has been
	 * lost.
	 * @param remoteAddress Address of the remote node
	 */
	public void processDisconnect (InetSocketAddress remoteAddress);
	
	/**
	 * Process an exception reported for this session.
	 * @param cause The cause of the exception
	 */
	public void processException (Throwable cause);
}
