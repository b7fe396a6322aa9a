/*
 * Receives RTP packets, keeps only those with a VRP extension, and tracks one VrpSession per call,
 * keyed by the VRP UUID joined with the sender's host string. handleRtpPacket routes each packet
 * by call state: a start packet or an untracked mid-call packet creates a session through
 * startSession, mid-call packets are passed to that session, and an end packet closes and forgets
 * it. vrpSessionMap holds the sessions and timeStampMap each call's last packet time, which
 * endQuietSessions reads to close silent calls. After either shutdown method sets shutDown, no new
 * session starts.
 */
package com.dorlatro.appliance.vrpms.sm;

import com.dorlatro.debug.HexDumpUtility;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.vrp.VrpException;
import com.dorlatro.protocol.vrp.VrpPacket;
import com.dorlatro.util.LogUtility;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VrpSessionManager implements RtpPacketListener
{
	private static Logger logger = LoggerFactory.getLogger(VrpSessionManager.class);

	private VrpSessionManagerContext vsmContext;

	/**
	 * Both maps use the same keys and are filled and emptied together, so every tracked session
	 * has a time entry.
	 */
	private Map<String, VrpSession> vrpSessionMap;
	private Map<String, Long> timeStampMap;

	private boolean traceVrp;
	/**
	 * Checked only in startSession, so sessions that are already tracked keep receiving packets
	 * after it is set.
	 */
	private boolean shutDown;

	/**
	 * Copies the shared settings and factories into a fresh per-session context, then starts the
	 * session with the first packet. Returns null when shut down, when the map already holds
	 * maxSessions entries (max 4 with 4 tracked rejects the call), or when the session is already
	 * complete right after starting; callers treat null as a call that will not be recorded.
	 */
	private VrpSession startSession(RtpPacket rtpPacket, VrpPacket vrpPacket)
	{
		if (shutDown)
		{
			return null;
		}

		if (vrpSessionMap.size() >= vsmContext.maxSessions)
		{
			LogUtility.warn(logger, rtpPacket.getPacketHeader().getToSocketAddress().toString(), "All channels busy - dumping RTP packet");
			return null;
		}

		VrpSessionContext vsContext = new VrpSessionContext();
		vsContext.maxStreams = vsmContext.maxStreams;
		vsContext.addressType = vsmContext.addressType;
		vsContext.mpt1343NumberFactory = vsmContext.mpt1343NumberFactory;
		vsContext.annNumberFactory = vsmContext.annNumberFactory;
		vsContext.dmrNumberFactory = vsmContext.dmrNumberFactory;
		vsContext.sessionTopicSender = vsmContext.sessionTopicSender;
		vsContext.sessionTopicSeqNoGenerator = vsmContext.sessionTopicSeqNoGenerator;

		VrpSession vrpSession = new VrpSession(vsContext);
		vrpSession.startSession(rtpPacket, vrpPacket);

		if (vrpSession.isProcessingComplete())
		{
			// Session already complete after start - don't track it

			vrpSession = null;
		}

		return vrpSession;
	}

	private void tracePacket(RtpPacket rtpPacket)
	{
		if (!traceVrp)
		{
			return;
		}

		StringBuilder sb = new StringBuilder();

		sb.append("VRP packet trace:\n");
		sb.append("-- 8< --\n");
		sb.append("NODE: " + rtpPacket.getPacketHeader().getFromSocketAddress().toString() + "\n");
		sb.append("SSRC: " + rtpPacket.getSsrcIdentifier() + "\n");
		sb.append("SEQ NO: " + rtpPacket.getSequenceNumber() + "\n");
		sb.append("TIME STAMP: " + rtpPacket.getTimeStamp() + "\n");
		sb.append("PAYLOAD TYPE: " + rtpPacket.getPayloadType() + "\n");
		// The extension length field counts 32-bit words and excludes the 4-byte extension header,
		// so a length of 3 is reported as 3*4+4 = 16 bytes.
		sb.append("EXTENSION [" + (rtpPacket.getExtensionLength() * 4 + 4) + "]:\n" + HexDumpUtility.format(rtpPacket.getExtension(), 0));

		if (rtpPacket.getPayload() != null && rtpPacket.getPayload().length > 0)
		{
			sb.append("\nPAYLOAD [" + rtpPacket.getPayload().length + "]:\n" + HexDumpUtility.format(rtpPacket.getPayload(), 0));
		}

		sb.append("\n");
		sb.append("-- >8 --");

		logger.info(sb.toString());
	}

	public VrpSessionManager(VrpSessionManagerContext vsmContext)
	{
		this.vsmContext = vsmContext;
		// Initial capacity matches the session cap that startSession enforces.
		vrpSessionMap = new Hashtable<String, VrpSession>(vsmContext.maxSessions);

		timeStampMap = new Hashtable<String, Long>(vsmContext.maxSessions);

		traceVrp = false;
		shutDown = false;
	}

	public int getActiveSessionCount()
	{
		return vrpSessionMap.size();
	}

	public int getMaxSessionCount()
	{
		return vsmContext.maxSessions;
	}

	public void setTraceVrp(boolean traceVrp)
	{
		this.traceVrp = traceVrp;
	}

	@Override
	public void handleRtpPacket(RtpPacket rtpPacket)
	{
		if (rtpPacket == null)
		{
			return;
		}

		// Only packets whose RTP header extension id is 0xa001 are parsed as VRP; anything else is
		// dropped before tracing.
		if (rtpPacket.getExtensionId() != 0xa001)
		{
			// It's not a VRP packet - disregard!

			return;
		}

		tracePacket(rtpPacket);

		try
		{
			VrpPacket vrpPacket = new VrpPacket(rtpPacket.getExtension());
			// Appending the sender host keeps calls from different nodes apart even when they
			// carry the same VRP UUID.
			String uuid = vrpPacket.getUuid().toString() + "-" + rtpPacket.getPacketHeader().getFromSocketAddress().getHostString();

			VrpSession vrpSession = vrpSessionMap.get(uuid);

			switch (vrpPacket.getCallState())
			{
			case START_OF_CALL:
				// A repeated start keeps the existing session untouched.
				if (vrpSession != null)
				{
					LogUtility.warn(logger, uuid, "Discarding duplicate VRP call start packet!?");
					break;
				}

				vrpSession = startSession(rtpPacket, vrpPacket);

				if (vrpSession != null)
				{
					vrpSessionMap.put(uuid, vrpSession);
					timeStampMap.put(uuid, rtpPacket.getPacketHeader().getTimeStamp());
				}
				else
				{
					LogUtility.warn(logger, uuid, "VRP call will not be recorded");
				}

				break;

			case NO_CHANGE:
				// A mid-call packet for an untracked call, such as one whose start was missed,
				// opens a session on the spot so recording can begin part way through.
				if (vrpSession == null)
				{
					vrpSession = startSession(rtpPacket, vrpPacket);

					if (vrpSession == null)
					{
						LogUtility.warn(logger, uuid, "VRP call will not be recorded");
						break;
					}

					vrpSessionMap.put(uuid, vrpSession);
				}

				// Session errors are logged and swallowed so the time is still refreshed and the
				// session stays tracked.
				try
				{
					vrpSession.processPacket(rtpPacket, vrpPacket);
				}
				catch (Throwable t)
				{
					LogUtility.warn(logger, uuid, "Unexpected", t);
				}

				timeStampMap.put(uuid, rtpPacket.getPacketHeader().getTimeStamp());

				break;

			case END_OF_CALL:
				// An end packet for an untracked call is ignored.
				if (vrpSession == null)
				{
					break;
				}

				vrpSession.endSession();

				vrpSessionMap.remove(uuid);
				timeStampMap.remove(uuid);

				break;

			default:
				break;
			}
		}
		catch (VrpException ex)
		{
			logger.error("Cannot parse VRP packet", ex);
		}
	}

	/**
	 * Ends every session whose last time is at least voxTimeout before now: with voxTimeout 5000,
	 * a last time of 1000 and a current time of 7000, quietTime is 6000, so the session ends and
	 * leaves both maps. Removal goes through the key iterator, so the key set is not changed
	 * behind the loop.
	 */
	public void endQuietSessions()
	{
		if (vrpSessionMap.isEmpty())
		{
			return;
		}

		long currentTime = System.currentTimeMillis();

		Set<String> uuidSet = timeStampMap.keySet();
		Iterator<String> uuidItr = uuidSet.iterator();

		while (uuidItr.hasNext())
		{
			String uuid = uuidItr.next();

			long lastTimeStamp = timeStampMap.get(uuid);
			long quietTime = currentTime - lastTimeStamp;

			if (quietTime >= vsmContext.voxTimeout)
			{
				if (logger.isDebugEnabled())
				{
					LogUtility.debug(logger, uuid, "Session quiet for " + quietTime + "ms");
				}

				VrpSession vrpSession = vrpSessionMap.get(uuid);
				vrpSession.endSession();

				vrpSessionMap.remove(uuid);

				uuidItr.remove();
			}
		}
	}

	/**
	 * Only blocks new sessions; tracked ones continue until an end packet or endQuietSessions
	 * closes them.
	 */
	public void shutdownAllSessions()
	{
		shutDown = true;
	}

	/**
	 * Blocks new sessions first, then ends each tracked session and empties both maps.
	 */
	public void terminateAllSessions()
	{
		shutDown = true;

		if (vrpSessionMap.isEmpty())
		{
			return;
		}

		if (logger.isDebugEnabled())
		{
			logger.debug("Terminating " + vrpSessionMap.size() + " active sessions");
		}

		Set<String> uuidSet = vrpSessionMap.keySet();

		for (String uuid : uuidSet)
		{
			VrpSession vrpSession = vrpSessionMap.get(uuid);
			vrpSession.endSession();
		}

		vrpSessionMap.clear();
		timeStampMap.clear();
	}
}
