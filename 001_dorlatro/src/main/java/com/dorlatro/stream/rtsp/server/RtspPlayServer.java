package com.dorlatro.stream.rtsp.server;

import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.stream.rtsp.RtspTracer;
import com.dorlatro.stream.rtsp.RtspUtility;
import com.dorlatro.stream.rtsp.nio.RtspConnectionEvent;
import com.dorlatro.stream.rtsp.nio.RtspExceptionEvent;
import com.dorlatro.stream.rtsp.nio.RtspInterleavedEvent;
import com.dorlatro.stream.rtsp.nio.RtspListener;
import com.dorlatro.stream.rtsp.nio.RtspRequestEvent;
import com.dorlatro.stream.rtsp.nio.RtspResponseEvent;
import com.dorlatro.stream.rtsp.nio.SendAndNotifyListener;
import com.dorlatro.util.LogUtility;

import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.rtsp.RtspHeaderNames;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.handler.codec.rtsp.RtspResponseStatuses;
import io.netty.handler.codec.rtsp.RtspVersions;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class used to setup an RTSP server for client (play) usage.
 * The basic use of this class is as follows:<br/>
 * <ol>
 * <li>Implement RtspPlaySessionManager so that a class implementing the
 * interface can process server related play RTSP requests. Doing this
 * requires a knowledge of RTSP 1.0.</li>
 * <li>Implement RtspPlaySessionManagerFactory which can produce a
 * new RtspPlaySessionManager based on the static data provided to
 * it at creation time.</li>
 * <li>Construct a RtspStack.</li>
 * <li>Construct an RtspPlayServer with the stack and factory objects.
 * The factory is used whenever an RTSP client connects.</li>
 * <li>Use the RtspPlayServer object as the RtspListener of the
 * RTSP server connection.</li>
 * </ol>
 */
public class RtspPlayServer
implements RtspListener
{
	private static Logger logger = LoggerFactory.getLogger (RtspPlayServer.class);
	
	private RtspStack rtspStack;
	private RtspTracer rtspTracer;
	private HttpHeaders serverHeaders;
	private RtspPlaySessionManagerFactory sessionManagerFactory;
	private Map <InetSocketAddress, RtspPlaySessionManager> sessionManagerMap;
	
	// Synchronization is per-server across all connections.
	private Object requestLock;
	
	/**
	 * Convenience utility which determines the list of allowed methods by
	 * scanning the session manager flags
	 * @param sessionManager The current session manager
	 * @return A comma separated list of methods in the required RTSP format
	 */
	private String getAllowedMethodsList (RtspPlaySessionManager sessionManager)
	{
		// OPTIONS is always listed first. The other methods follow in a fixed order with ", "
		// between them. For example, only DESCRIBE and SETUP allowed gives "OPTIONS, DESCRIBE,
		// SETUP".
		StringBuffer sb = new StringBuffer ();
		sb.append (RtspMethods.OPTIONS);
		
		if (sessionManager.isDescribeAllowed ())
		{
			sb.append (", " + RtspMethods.DESCRIBE);
		}
		
		if (sessionManager.isSetupAllowed ())
		{
			sb.append (", " + RtspMethods.SETUP);
		}
		
		if (sessionManager.isPlayAllowed ())
		{
			sb.append (", " + RtspMethods.PLAY);
		}
		
		if (sessionManager.isPauseAllowed ())
		{
			sb.append (", " + RtspMethods.PAUSE);
		}
		
		if (sessionManager.isTeardownAllowed ())
		{
			sb.append (", " + RtspMethods.TEARDOWN);
		}
		
		if (sessionManager.isSetParameterAllowed ())
		{
			sb.append (", " + RtspMethods.SET_PARAMETER);
		}
		
		if (sessionManager.isGetParameterAllowed ())
		{
			sb.append (", " + RtspMethods.GET_PARAMETER);
		}
		
		return sb.toString ();
	}
	
	/**
	 * Convenience utility which builds a method not allowed response
	 * based on the current capability of the session manager
	 * @param sessionManager The current session manager
	 * @param httpRequest The current request
	 * @return A METHOD NOT ALLOWED response
	 */
	private FullHttpResponse getMethodNotAllowedResponse (
			RtspPlaySessionManager sessionManager,
			FullHttpRequest httpRequest)
	{
		FullHttpResponse httpResponse = RtspUtility.getBaseResponse (
					httpRequest,
					RtspResponseStatuses.METHOD_NOT_ALLOWED,
					serverHeaders);

		// The Allow header shows the session state at this moment, so a method rejected now may be
		// allowed on a later request.
		httpResponse.headers ().add (
				RtspHeaderNames.ALLOW, getAllowedMethodsList (sessionManager));

		httpResponse = RtspUtility.addNoContent (httpResponse);

		return httpResponse;
	}
	
	/**
	 * Constructor that creates an RTSP play server
	 * @param rtspStack The RTSP stack object
	 * @param sessionManagerFactory A factory that can create session
	 *                              managers appropriate for the new
	 *                              session
	 */
	public RtspPlayServer (
			RtspStack rtspStack,
			RtspPlaySessionManagerFactory sessionManagerFactory)
	{
		this (rtspStack, rtspStack.getRtspTracer (), sessionManagerFactory);
	}
	
	/**
	 * Constructor that creates an RTSP play server
	 * @param rtspStack The RTSP stack object
	 * @param rtspTracer A custom tracer for the server
	 * @param sessionManagerFactory A factory that can create session
	 *                              managers appropriate for the new
	 *                              session
	 */
	public RtspPlayServer (
			RtspStack rtspStack,
			RtspTracer rtspTracer,
			RtspPlaySessionManagerFactory sessionManagerFactory)
	{
		if (rtspStack == null)
		{
			throw new IllegalArgumentException ("Specify an RTSP stack");
		}
		
		if (rtspTracer == null)
		{
			throw new IllegalArgumentException ("Specify an RTSP message tracer");
		}
		
		if (sessionManagerFactory == null)
		{
			throw new IllegalArgumentException ("Specify an RTSP session manager factory");
		}
		
		this.rtspStack = rtspStack;
		this.rtspTracer = rtspTracer;
		
		serverHeaders = new DefaultHttpHeaders ();
		// These headers go into every response built here. They are also handed to each session
		// helper as its trailing headers.
		serverHeaders.add (RtspHeaderNames.SERVER, "Total Recall VR");
		
		this.sessionManagerFactory = sessionManagerFactory;
		
		// There is one session manager per remote address and port. Hashtable rejects null values,
		// so a factory that returns null throws inside processConnect, and no entry is added.
		sessionManagerMap = new Hashtable <InetSocketAddress, RtspPlaySessionManager> ();
		
		// A single lock serializes every callback across all connections. A slow session manager
		// call delays every other client.
		requestLock = new Object ();
	}
	
	/**
	 * Process a RTSP request. This is sent from the clients local
	 * event dispatcher
	 * @param event A description of the request
	 */
	public void processRequest (RtspRequestEvent event)
	{
		synchronized (requestLock)
		{
			FullHttpRequest httpRequest = event.getRequest ();			

			rtspTracer.traceMessage (httpRequest);

			// Any version other than RTSP/1.0 is answered before the session lookup. Its listener
			// carries no session manager.
			if (RtspVersions.RTSP_1_0.compareTo (httpRequest.protocolVersion ()) != 0)
			{
				// Client doesn't support the correct RTSP version
				FullHttpResponse httpResponse = RtspUtility.getResponse (
											httpRequest,
											RtspResponseStatuses.RTSP_VERSION_NOT_SUPPORTED,
											serverHeaders);

				rtspTracer.traceMessage (httpResponse);			

				event.getTransaction ().send (httpResponse, new SendAndNotifyListener (this));
				return;
			}

			/*
			 * Pre-assume an internal server error that could appear if a reply
			 * is not set
			 */
			FullHttpResponse httpResponse = RtspUtility.getResponse (
					httpRequest,
					RtspResponseStatuses.INTERNAL_SERVER_ERROR,
					serverHeaders);

			InetSocketAddress remoteAddress = event.getTransaction ().getRemoteAddress ();
			RtspPlaySessionManager sessionManager = sessionManagerMap.get (remoteAddress);

			// No manager is registered here when the factory failed during processConnect, or when
			// the connection was already dropped.
			if (sessionManager == null)
			{
				rtspTracer.traceMessage (httpResponse);

				event.getTransaction ().send (httpResponse, new SendAndNotifyListener (this));
				return;
			}

			try
			{
				// ANNOUNCE and RECORD are always refused, whatever the session manager's flags
				// say.
				if ((httpRequest.method ().compareTo (RtspMethods.ANNOUNCE) == 0) ||
					(httpRequest.method ().compareTo (RtspMethods.RECORD) == 0))
				{
					// These methods make no sense in the PLAY server context
					httpResponse = getMethodNotAllowedResponse (
							sessionManager, httpRequest);
				}
				else
				{
					// OPTIONS is never gated by a flag and needs no Session header. Its method
					// list goes in Public rather than Allow.
					if (httpRequest.method ().compareTo (RtspMethods.OPTIONS) == 0)
					{
						httpResponse = RtspUtility.getBaseResponse (
								httpRequest,
								RtspResponseStatuses.OK,
								serverHeaders);

						httpResponse.headers ().add (
								RtspHeaderNames.PUBLIC, getAllowedMethodsList (sessionManager));

						httpResponse = RtspUtility.addNoContent (httpResponse);
					}
					else if (httpRequest.method ().equals (RtspMethods.DESCRIBE))
					{
						if (! sessionManager.isDescribeAllowed ())
						{
							httpResponse = getMethodNotAllowedResponse (
									sessionManager, httpRequest);
						}
						else
						{
							httpResponse = sessionManager.processDescribe (httpRequest);
						}
					}
					else
					{
						HttpHeaders httpHeaders = httpRequest.headers ();

						String sid = httpHeaders.get (RtspHeaderNames.SESSION);

						// A SETUP without a session gets a random UUID written into the request
						// itself. processSetup then sees it as if the client had sent it.
						if (httpRequest.method ().equals (RtspMethods.SETUP) && (sid == null))
						{
							sid = UUID.randomUUID ().toString ();
	
							httpHeaders.add (RtspHeaderNames.SESSION, sid);
						}

						// For example, PLAY without a Session header gives 400. An unknown method
						// without one also gives 400, while with one it keeps the 500 set above.
						if (sid == null)
						{
							httpResponse = RtspUtility.getResponse (
									httpRequest, RtspResponseStatuses.BAD_REQUEST, serverHeaders);
						}
						else if (httpRequest.method ().equals (RtspMethods.SETUP))
						{
							if (! sessionManager.isSetupAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processSetup (httpRequest);
							}
						}
						else if (httpRequest.method ().equals (RtspMethods.PLAY))
						{
							if (! sessionManager.isPlayAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processPlay (httpRequest);
							}
						}
						else if (httpRequest.method ().equals (RtspMethods.PAUSE))
						{
							if (! sessionManager.isPauseAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processPause (httpRequest);
							}
						}
						else if (httpRequest.method ().equals (RtspMethods.TEARDOWN))
						{
							if (! sessionManager.isTeardownAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processTeardown (httpRequest);
							}
						}
						else if (httpRequest.method ().equals (RtspMethods.SET_PARAMETER))
						{
							if (! sessionManager.isSetParameterAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processSetParameter (httpRequest);
							}
						}
						else if (httpRequest.method ().equals (RtspMethods.GET_PARAMETER))
						{
							if (! sessionManager.isGetParameterAllowed ())
							{
								httpResponse = getMethodNotAllowedResponse (
										sessionManager, httpRequest);
							}
							else
							{
								httpResponse = sessionManager.processGetParameter (httpRequest);
							}
						}
					}
				}
			}
			catch (Throwable t)
			{
				LogUtility.error (logger, remoteAddress.toString (), "Unexpected", t);

				// Force an internal server error (default anyway)
				httpResponse = RtspUtility.getResponse (
									httpRequest,
									RtspResponseStatuses.INTERNAL_SERVER_ERROR,
									serverHeaders);
			}

			/*
			 * If no response is generated, don't send anything.
			 */
			if (httpResponse != null)
			{
				rtspTracer.traceMessage (httpResponse);

				event.getTransaction ().send (httpResponse,
						new SendAndNotifyListener (this, sessionManager));
			}
		}
	}
	
	/**
	 * Process a RTSP response. This is sent from the local event
	 * dispatcher
	 * @param event A response event
	 */
	public void processResponse (RtspResponseEvent event)
	{
		synchronized (requestLock)
		{			
			rtspTracer.traceMessage (event.getResponse ());

			// The response is routed to whichever manager owns the connection's remote address.
			InetSocketAddress remoteAddress = event.getTransaction ().getRemoteAddress ();
			RtspPlaySessionManager sessionManager = sessionManagerMap.get (remoteAddress);

			if (sessionManager == null)
			{
				LogUtility.warn (logger, remoteAddress.toString (), "No session manager!?");
				return;
			}

			try
			{
				// A session manager may answer a response with a further request on the same
				// transaction. Null ends the exchange.
				FullHttpRequest httpRequest =
						sessionManager.processResponse (event.getResponse ());

				if (httpRequest != null)
				{
					/*
					 * Send out an outbound request created by the session
					 * manager
					 */
					rtspTracer.traceMessage (httpRequest);

					event.getTransaction ().send (httpRequest,
							new SendAndNotifyListener (this, sessionManager));
				}
			}
			catch (Throwable t)
			{
				LogUtility.error (logger, remoteAddress.toString (), "Unexpected", t);
			}
		}
	}
	
	/**
	 * Process interleaved data from the main connection. The play
	 * server does not expect interleaved data and only logs it.
	 * @param event The interleaved data event
	 */
	public void processInterleaved (RtspInterleavedEvent event)
	{
		// The lock is taken even though the event is only logged, so this log stays ordered with
		// the other callbacks.
		synchronized (requestLock)
		{
			InetSocketAddress remoteAddress = event.getRemoteAddress ();
			LogUtility.warn (logger, remoteAddress.toString (), "Unexpected interleaved data");
		}
	}
	
	/**
	 * Process a new connection event. This is sent by the local event dispatcher
	 * @param event The connection event
	 */
	public void processConnect (RtspConnectionEvent event)
	{
		synchronized (requestLock)
		{
			InetSocketAddress remoteAddress = event.getRemoteAddress ();

			// Each connection gets its own helper, wired back to this server and to the
			// connection's transaction before the factory sees it.
			RtspServerSessionHelper sessionHelper =
					new RtspServerSessionHelper (rtspStack, rtspTracer);

			sessionHelper.setListener (this);
			sessionHelper.setTrailingHeaders (serverHeaders);
			sessionHelper.setServerTransaction (event.getServerTransaction ());

			try
			{
				RtspPlaySessionManager sessionManager =
						sessionManagerFactory.getSessionManager (sessionHelper);

				// The manager is registered before its processConnect runs. If processConnect
				// throws, the manager stays in the map and still receives requests.
				sessionManagerMap.put (remoteAddress, sessionManager);

				if (logger.isDebugEnabled ())
				{
					LogUtility.debug (logger, event.getRemoteAddress ().toString (),
					"Adopted RTSP session manager");
				}

				sessionManager.processConnect (event.getRemoteAddress (),
						event.getServerTransaction ());
			}
			catch (Throwable t)
			{
				LogUtility.error (logger, event.getRemoteAddress ().toString (), "Unexpected", t);
			}
		}
	}
	
	/**
	 * Process a new disconnect event. This is sent by the local event dispatcher
	 * @param event The connection event
	 */
	public void processDisconnect (RtspConnectionEvent event)
	{
		synchronized (requestLock)
		{
			InetSocketAddress remoteAddress = event.getRemoteAddress ();

			// The entry is removed before the manager is told. A failing processDisconnect
			// therefore still leaves the connection unregistered.
			RtspPlaySessionManager sessionManager = sessionManagerMap.remove (remoteAddress);

			if (sessionManager == null)
			{
				LogUtility.warn (logger, event.getRemoteAddress ().toString (), "No session manager!?");
				return;
			}

			try
			{
				sessionManager.processDisconnect (event.getRemoteAddress ());
			}
			catch (Throwable t)
			{
				LogUtility.error (logger, event.getRemoteAddress ().toString (), "Unexpected", t);
			}

			// This runs even when processDisconnect threw, so the helper never keeps the closed
			// connection's transaction.
			sessionManager.getSessionHelper ().setServerTransaction (null);

			if (logger.isDebugEnabled ())
			{
				LogUtility.debug (logger, event.getRemoteAddress ().toString (),
				"Orphaned RTSP session manager");
			}
		}
	}
	
	/**
	 * Housekeeping event sent by the dispatcher periodically. Override to
	 * use these periodic polls to do housekeeping.
	 * @param event The connection event
	 */
	public void processIdle (RtspConnectionEvent event)
	{
	}
	
	/**
	 * An exception has occurred. This is sent by the local event dispatcher
	 * @param event The exception event
	 */
	public void processException (RtspExceptionEvent event)
	{
		synchronized (requestLock)
		{
			RtspPlaySessionManager sessionManager = null;

			// User data may be the session manager itself or a remote address to look up. Any
			// other value, or an address already removed, ends in the unhandled warning.
			if (event.getUserData () instanceof RtspPlaySessionManager)
			{
				sessionManager = (RtspPlaySessionManager) event.getUserData ();
			}
			else if (event.getUserData () instanceof InetSocketAddress)
			{
				InetSocketAddress isa = (InetSocketAddress) event.getUserData ();
				sessionManager = sessionManagerMap.get (isa);
			}

			if (sessionManager != null)
			{
					try
					{
						sessionManager.processException (event.getCause ());
					}
					catch (Throwable t)
					{
						LogUtility.error (logger, "RTSP play server", "Unexpected", t);
					}
			}
			else
			{
				// There is nobody to tell about this exception
				LogUtility.warn (logger, "RTSP play server", "Unhandled", event.getCause ());
			}
		}
	}
}
