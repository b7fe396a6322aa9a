/*
 * Manages one RTSP client connection on a shared RTSP stack, reporting session and stream events
 * to a listener. The open method checks its inputs, derives the server address from the base URI,
 * then builds a client with a session manager factory and opens a socket through the stack. The
 * close method asks sessions to shut down, waits, forcibly terminates any left, then closes the
 * socket. The socket alone decides whether the channel counts as open.
 */
package com.dorlatro.api.media.rtsp;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.client.RtspClient;
import com.dorlatro.stream.rtsp.nio.RtspClientTcpSocket;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;

public class MediaRtspApiClient {

	// -------------------------------------------------------------------------
	//
	// Instance variables.
	
	private RtspStack rtspStack;
	private RtspClientTcpSocket rtspSocket;
	private RtspClient rtspClient;
	
	// -------------------------------------------------------------------------
	//
	// Constructor(s).
	
	public MediaRtspApiClient(RtspStack rtspStack) {
		if (rtspStack == null)
			throw new IllegalArgumentException("Specify and RTSP stack to use");
		this.rtspStack = rtspStack;
		this.rtspSocket = null;
		this.rtspClient = null;
	}
	
	// -------------------------------------------------------------------------
	//
	// Public methods.
	
	/** Are we open.
	 */
	public boolean isOpen() {
		return (rtspSocket != null && rtspSocket.isOpen());
	}
	
	/** Open the channel.
	 * 
	 * @param baseAddress
	 * @param sessionId
	 * @param listener
	 */
	public void open(String baseAddress, String sessionId, MediaRtspApiListener listener) throws IOException {
		if (isOpen())
			throw new IllegalStateException("Already connected to " + rtspSocket.getRemoteAddress());
		if (sessionId == null || sessionId.isEmpty())
			throw new IllegalArgumentException("Specify a session meta data");
		if (listener == null)
			throw new IllegalArgumentException("Specify a meta data listener");
		if (!baseAddress.endsWith(MediaRtspApiConstants.PATH_CONTEXT))
			throw new IOException("Base address has invalid context");
		
		// Figure out the address we want to use.
		URI baseUri = null;
		
		try {
			baseUri = new URI(baseAddress);
		}
		catch (URISyntaxException e) {
			throw new IOException(e);
		}
		
		InetSocketAddress remoteAddress =
			new InetSocketAddress(
				baseUri.getHost(),
				(baseUri.getPort() < 0 ? 554 : baseUri.getPort())
			);
		
		// Create all of the RTSP stuff and open the connection.
		rtspClient = new RtspClient(
			rtspStack,
			new MediaRtspSessionManagerFactory(baseUri, sessionId, listener)
		);
		// The client must exist first, because the socket is created bound to it.
		rtspSocket = rtspStack.createClientSocket(rtspClient, remoteAddress);
	}
	
	/** Close the channel.
	 */
	public void close() {
		if (rtspClient != null) {
			rtspClient.shutdownAllSessions();
			// Allows 100 ms per session counted before the wait, so 3 sessions give a 300 ms wait.
			long sleepCnt = rtspClient.getSessionCount();
			while (sleepCnt > 0) {
				try {
					Thread.sleep(100);
				}
				catch (InterruptedException e) { }
				--sleepCnt;
			}
			// Sessions that did not end within the wait are terminated.
			if (rtspClient.getSessionCount() > 0)
				rtspClient.terminateAllSessions();
		}
		// Clearing both fields lets open be called again after close.
		rtspClient = null;
		if (rtspSocket != null)
			rtspSocket.close();
		rtspSocket = null;
	}
}
