/*
 * Tracks RTSP recording sessions in two maps: new sessions keyed by remote address plus URI, and
 * sessions bound to an RTSP session id. A session is created in the URI map by the announce
 * overload of getSession, moved to the id map by the session-id overload, and found by interleaved
 * channel through the channel overload. Both maps count toward maxSessions. Every method locks
 * requestLock, so lookups, moves and removals never interleave. The periodic processRtp and
 * terminateIdleSessions calls drop sessions that are complete or idle, and the shutDown flag stops
 * new sessions from being created.
 */
package com.dorlatro.appliance.rtspms.sm;

import com.dorlatro.appliance.rtspms.sm.ed137.part4b.RtspED137Part4BRecordingSession;
import com.dorlatro.appliance.rtspms.sm.ed137.part4c.RtspED137Part4CRecordingSession;
import com.dorlatro.appliance.rtspms.sm.rfc.RtspRfcRecordingSession;
import com.dorlatro.util.LogUtility;

import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtspRecordingSessionPool
{
	private static Logger logger = LoggerFactory.getLogger(RtspRecordingSessionPool.class);
	
	/**
	 * Limit on the combined size of both maps, checked only when a new session is created.
	 */
	private int maxSessions;
	/**
	 * Sessions created by an announce but not yet bound to a session id, keyed by getUriKey text.
	 */
	private Map<String, RtspRecordingSession> uriToSessionMap;
	/**
	 * Sessions keyed by RTSP session id; entries arrive here only by moving out of
	 * uriToSessionMap.
	 */
	private Map<String, RtspRecordingSession> sidToSessionMap;
	/**
	 * Starts false and is only ever set to true, so after shutdown no new session is ever created.
	 */
	private boolean shutDown;
	/**
	 * One monitor for both maps and the flag: Hashtable locks each call on its own, but the
	 * get-then-put and iterate-then-remove steps here must run as one unit.
	 */
	private Object requestLock;
	
	/*
	 * uri + hostAddress works together to key into the session map but
	 * if we get an exception without a session ID, then we don't know
	 * which session is in error
	 * And if we get an interleaved packet, we only have the channel ID
	 */
	private String getUriKey(InetSocketAddress remoteAddress, String uri)
	{
		// The key is the address text, a plus sign, then the URI, so the URI "abc" gives "<address
		// text>+abc" and the same URI from two peers yields two keys.
		return remoteAddress.toString() + "+"  +uri;
	}

	public RtspRecordingSessionPool(int maxSessions)
	{
		this.maxSessions = maxSessions;
		// Both maps are sized to maxSessions, which is enough for the cap to be reached without
		// rehashing.
		uriToSessionMap = new Hashtable<String, RtspRecordingSession>(maxSessions);
		sidToSessionMap = new Hashtable<String, RtspRecordingSession>(maxSessions);
		shutDown = false;

		requestLock = new Object();
	}
	
	public RtspRecordingSession getSession(
			InetSocketAddress remoteAddress,
			String uri,
			RtspRecordingSessionType sessionType,
			RtspRecordingSessionContext rsContext)
	{
		synchronized(requestLock)
		{
			/*
			 * Creates the session in the map while holding the lock
			 */
			String uriKey = getUriKey(remoteAddress, uri);
			// The duplicate check runs before the shutdown and capacity checks, so a repeated
			// announce is always logged as a duplicate.
			RtspRecordingSession rtspSession = uriToSessionMap.get(uriKey);
			if (rtspSession != null)
			{
				LogUtility.warn(logger,  uriKey, "Duplicate annoucment - rejecting RTSP session from " + remoteAddress.toString());
				return null;
			}
			
			if (shutDown)
			{
				LogUtility.warn(logger,  uriKey, "Service not available - rejecting RTSP session from " + remoteAddress.toString());
				return null;
			}

			// Sessions that are pending and sessions that are bound both count, so with
			// maxSessions 4, three bound sessions and one pending session reject the next
			// announce.
			if (getActiveSessionCount() >= maxSessions)
			{
				LogUtility.warn(logger,  uriKey, "All channels busy - rejecting RTSP session from " + remoteAddress.toString());			
				return null;
			}

			if (logger.isDebugEnabled())
			{
				LogUtility.debug(logger,  uriKey, "Start processing RTSP session");			
			}
		
			/*
			 * Create the session implementation for the requested type
			 */
			switch(sessionType)
			{
			case RFC2326:
				rtspSession = new RtspRfcRecordingSession(uriKey, rsContext);
				break;
			case ED137_PART4B:
				rtspSession = new RtspED137Part4BRecordingSession(uriKey, rsContext);
				break;
			case ED137_PART4C:
				rtspSession = new RtspED137Part4CRecordingSession(uriKey, rsContext);
				break;
			default:
				// An unknown type returns null without storing anything, as every rejection here
				// does, so callers must handle null.
				return null;
			}
			
			uriToSessionMap.put(uriKey, rtspSession);
			return rtspSession;
		}
	}
	
	/**
	 * Finds the session for a request that carries a session id, binding a pending session to that
	 * id the first time it is seen.
	 */
	public RtspRecordingSession getSession(InetSocketAddress remoteAddress, String uri, String sid)
	{
		synchronized (requestLock)
		{

			RtspRecordingSession rtspSession = sidToSessionMap.get(sid);
			if (rtspSession != null)
				return rtspSession;
			
			String uriKey = getUriKey(remoteAddress, uri);
			Set<String> keySet = uriToSessionMap.keySet();
			Iterator<String> keyItr = keySet.iterator();
			while (keyItr.hasNext())
			{
				/*
				 * URLs can match up to the / or ? character
				 * to check we iterate the known uriKeys and check to see if the test
				 * uriKey starts with one of the known uriKeys
				 */
				String knownUriKey = keyItr.next();
				// This is a prefix match, so a known key "A+x/track" matches a request key
				// "A+x/track/stream=0".
				if (uriKey.startsWith(knownUriKey))
				{
					/*
					 * Found our session
					 */
					rtspSession = uriToSessionMap.get(knownUriKey);
					// Removing through the key-set iterator takes the entry out of
					// uriToSessionMap, so the session moves maps and the active count stays the
					// same.
					keyItr.remove();
					sidToSessionMap.put(sid, rtspSession);
					return rtspSession;
				}
			}			
			return null;
		}
	}
	
	/**
	 * Linear scan of the bound sessions only; the first session that claims channelId wins, and
	 * pending sessions are never matched.
	 */
	public RtspRecordingSession getSession(int channelId)
	{
		synchronized (requestLock)
		{
			/*
			 * Interleaved frames can only be received in the sessionMap
			 */
			if (!sidToSessionMap.isEmpty())
			{
				Set<String> keySet = sidToSessionMap.keySet();
				Iterator<String> keyItr = keySet.iterator();
				while (keyItr.hasNext())
				{
					String sid = keyItr.next();
					RtspRecordingSession rtspSession = sidToSessionMap.get(sid);
					if (rtspSession.isUsingInterleaved(channelId))
					{
						return rtspSession;
					}
				}
			}
			return null;
		}	
	}
	
	public void processRtp()
	{
		synchronized (requestLock)
		{
			if (!sidToSessionMap.isEmpty())
			{
				Set<String> keySet = sidToSessionMap.keySet();
				Iterator<String> keyItr = keySet.iterator();
				while (keyItr.hasNext())
				{
					String sid = keyItr.next();
					RtspRecordingSession rtspSession = sidToSessionMap.get(sid);
					// Only bound sessions are driven here; a completed session is dropped through
					// the iterator so the walk can go on.
					rtspSession.processRtp();
					if (rtspSession.isProcessingComplete())
					{
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,  rtspSession.getSessionId(), "Done processing RTSP session");			
						}
						keyItr.remove();
					}
				}
			}
			
			// Pending sessions get no processRtp call here; they are only checked and removed once
			// they are complete.
			if (!uriToSessionMap.isEmpty())
			{
				Set<String> keySet = uriToSessionMap.keySet();
				Iterator<String> keyItr = keySet.iterator();
				while (keyItr.hasNext())
				{
					String uri = keyItr.next();
					RtspRecordingSession rtspSession = uriToSessionMap.get(uri);
					if (rtspSession.isProcessingComplete())
					{
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,  rtspSession.getSessionId(), "Done processing RTSP session");			
						}
						keyItr.remove();
					}
				}
			}
		}
	}
	
	public int getActiveSessionCount()
	{
		synchronized(requestLock)
		{
			return ( uriToSessionMap.size() + sidToSessionMap.size());
		}		
	}
	
	public int getMaxSessionCount()
	{
		synchronized(requestLock)
		{
			return maxSessions;
		}
	}
	
	/**
	 * Only blocks new sessions; existing ones keep running until they finish or are terminated.
	 */
	public void shutdownAllSessions()
	{
		synchronized(requestLock)
		{
			shutDown = true;
		}
	}
	
	public void terminatePendingSessions(InetSocketAddress remoteAddress)
	{
		synchronized(requestLock)
		{
			if (uriToSessionMap.isEmpty())
				return;

			if (logger.isDebugEnabled())
			{
				logger.debug("Terminating " + uriToSessionMap.size() +  " announced sessions");			
			}		
			
			// With an empty URI the key ends in the plus sign, so the prefix test picks every
			// session announced from this address.
			String uriKey = getUriKey(remoteAddress, "");
			Set<String> keySet = uriToSessionMap.keySet();
			Iterator<String> keyItr = keySet.iterator();
			while (keyItr.hasNext())
			{
				String knownUriKey = keyItr.next();
				if (knownUriKey.startsWith(uriKey))
				{
					RtspRecordingSession rtspSession = uriToSessionMap.get(knownUriKey);
					// Matching sessions are told to end but stay in the map; processRtp or
					// terminateIdleSessions removes them later.
					rtspSession.endSession(true); // trigger terminate
				}
			}

			return;
		}
		
	}
	/**
	 * Ends and removes idle sessions in both maps, pending ones first.
	 */
	public void terminateIdleSessions()
	{
		synchronized (requestLock)
		{
			if (!uriToSessionMap.isEmpty())
			{
				Set<String> keySet = uriToSessionMap.keySet();
				Iterator<String> keyItr = keySet.iterator();
				while (keyItr.hasNext())
				{
					String uri = keyItr.next();
					RtspRecordingSession rtspSession = uriToSessionMap.get(uri);
					if (rtspSession.isIdle())
					{
						rtspSession.endSession(true); // trigger terminate
						keyItr.remove();
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,  rtspSession.getSessionId(), "Done processing RTSP session");			
						}
					}
				}
			}
		
			/*
			 * Interleaved frames can only be received in the sessionMap
			 */
			if (!sidToSessionMap.isEmpty())
			{
				Set<String> keySet = sidToSessionMap.keySet();
				Iterator<String> keyItr = keySet.iterator();
				while (keyItr.hasNext())
				{
					String sid = keyItr.next();
					RtspRecordingSession rtspSession = sidToSessionMap.get(sid);
					if (rtspSession.isIdle())
					{
						rtspSession.endSession(true); // trigger terminate
						keyItr.remove();
						if (logger.isDebugEnabled())
						{
							LogUtility.debug(logger,  rtspSession.getSessionId(), "Done processing RTSP session");			
						}
					}
				}
			}
		}
	}

	public void terminateAllSessions()
	{
		synchronized (requestLock)
		{
			shutDown = true;
			
			// getActiveSessionCount takes requestLock again; Java monitors are reentrant, so this
			// thread does not block itself.
			if (getActiveSessionCount() <= 0)
				return;

			if (logger.isDebugEnabled())
			{
				logger.debug("Terminating " + getActiveSessionCount() + " active sessions");			
			}		
			
			Set<String> keySet = uriToSessionMap.keySet();
			for (String sid : keySet)
			{
				RtspRecordingSession rtspSession = uriToSessionMap.get(sid);
				rtspSession.endSession(true); // trigger terminate
			}
			
			keySet = sidToSessionMap.keySet();				
			for (String sid : keySet)
			{
				RtspRecordingSession rtspSession = sidToSessionMap.get(sid);
				rtspSession.endSession(true); // trigger terminate
			}
			
			// The maps are cleared only after every session has had endSession called, since the
			// loops above read from them.
			uriToSessionMap.clear();
			sidToSessionMap.clear();
			return;
		}
	}
}
