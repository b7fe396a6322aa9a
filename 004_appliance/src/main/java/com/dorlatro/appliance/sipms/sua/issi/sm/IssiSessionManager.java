/*
 * Turns the ISSI RTP packets of one SIP call into messages on a session IPC topic and paces the
 * heartbeats sent back to the peer. The constructor opens a session at once with ANNOUNCEMENT and
 * START messages. A type-4 packet adds the talking subscriber, sends UPDATE and starts an audio
 * stream. Type 0 and type 2 packets feed voice into that stream and forward its sequenced media
 * messages. A type-3 packet or endSession flushes the media, stamps end times and sends END. A
 * non-null sessionMetaData marks an open session, and a non-null mediaMessageSequencer marks an
 * open media stream.
 */
package com.dorlatro.appliance.sipms.sua.issi.sm;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.ipc.topic.session.MediaIpcMessage;
import com.dorlatro.ipc.topic.session.MediaIpcMessageProvider;
import com.dorlatro.ipc.topic.session.MediaIpcMessageSequencer;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.media.AudioCodecType;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.issi.IssiSubscriberUnitId;
import com.dorlatro.protocol.issi.rtp.IssiFullRateVoice;
import com.dorlatro.protocol.issi.rtp.IssiHalfRateVoice;
import com.dorlatro.protocol.issi.rtp.IssiPacketType;
import com.dorlatro.protocol.issi.rtp.IssiRfPttControlWord;
import com.dorlatro.protocol.issi.rtp.IssiRtpException;
import com.dorlatro.protocol.issi.rtp.IssiRtpPayload;
import com.dorlatro.protocol.issi.rtp.IssiTalkSpurtVocoderMode;
import com.dorlatro.protocol.issi.sip.address.IssiRadicalName;
import com.dorlatro.protocol.rtp.RtpPacket;
import com.dorlatro.protocol.rtp.nio.RtpPacketListener;
import com.dorlatro.protocol.rtp.nio.RtpSeqNoGenerator;
import com.dorlatro.util.LogUtility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import javax.sip.address.SipURI;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssiSessionManager implements RtpPacketListener
{
	private static Logger logger = LoggerFactory.getLogger(IssiSessionManager.class);

	private IssiSessionManagerContext smContext;
	/**
	 * Null while no session is open; set only after ANNOUNCEMENT and START are routed, and cleared
	 * by endIpcSession.
	 */
	private SessionMetaData sessionMetaData;

	/**
	 * Milliseconds between heartbeats; starts at 15000 and is replaced by the peer's interval in
	 * seconds times 1000.
	 */
	private long hbPeriod;
	/**
	 * Time at which pendingRtpPacket last returned a packet, whether it was queued or timed.
	 */
	private long hbSendTime;
	private RtpSeqNoGenerator hbSeqNoGenerator;
	private int hbPayloadType;
	/**
	 * Heartbeat queued in reply to a type-10 request; pendingRtpPacket hands it out once.
	 */
	private RtpPacket hbPacket;

	/**
	 * Last packet that passed the sequence check, used to drop duplicates and late, out-of-order
	 * packets.
	 */
	private RtpPacket lastRtpPacket;

	private IssiAudioIpcStream audioIpcStream;
	private MediaIpcMessageSequencer mediaMessageSequencer;

	/**
	 * Returns the later of the session start and the audio stream time, so an end time never falls
	 * before the start; needs an open session.
	 */
	private long getSessionTime()
	{
		long sessionTime = sessionMetaData.getStartDateTime().getTime();
		if (audioIpcStream != null)
		{
			sessionTime = (sessionTime < audioIpcStream.getStreamTime())
					? audioIpcStream.getStreamTime() : sessionTime;
		}
		return sessionTime;
	}

	/**
	 * Returns null when the format cannot be found, and the caller then skips starting media.
	 */
	private AudioMediaFormat getAudioMediaFormat(RtpPacket rtpPacket)
	{
		AudioMediaFormat amf = new AudioMediaFormat();

		//
		// Payload type 102 carries ISSI blocks; the vocoder mode block tells
		// whether the audio is full rate (100) or half rate (101).
		//
		int pt = rtpPacket.getPayloadType();
		if (pt == 102)
		{
			if (rtpPacket.getPayload() == null)
			{
				LogUtility.error(logger, smContext.sipCallId,
						"Need ISSI payload to determine the media format");
				return null;
			}
			IssiRtpPayload issiPayload = null;
			try
			{
				issiPayload = new IssiRtpPayload(rtpPacket.getPayload());
			} catch (IssiRtpException e)
			{
				LogUtility.error(logger, smContext.sipCallId, "Ill formated ISSI payload", e);
				return null;
			}
			IssiTalkSpurtVocoderMode tsVocoderMode = issiPayload.getTsVocoderMode();
			if (tsVocoderMode == null)
			{
				LogUtility.error(logger, smContext.sipCallId,
						"Need TalkSpurt Vocoder Mode block determine the media format");
				return null;
			}
			pt = (tsVocoderMode.isFullRate()) ? 100 : 101;
		}

		if (pt == 100)
		{
			amf.codecType = AudioCodecType.AMBE_P25_NOFEC;
			amf.sampleRate = 50;
			amf.bitsPerSample = 104;
			// 50 frames per second times 104 bits gives 5200 bit/s.
			amf.bitRate = amf.sampleRate * amf.bitsPerSample;
			amf.noOfChannels = 1;
			amf.frameRate = 50;
			amf.bytesPerFrame = 13;
			amf.isBigEndian = false;
		} else if (pt == 101)
		{
			amf.codecType = AudioCodecType.AMBE_34;
			amf.sampleRate = 50;
			amf.bitsPerSample = 64;
			// 50 times 64 gives 3200 bit/s.
			amf.bitRate = amf.sampleRate * amf.bitsPerSample;
			amf.noOfChannels = 1;
			amf.frameRate = 50;
			amf.bytesPerFrame = 8;
			amf.isBigEndian = false;
		} else
		{
			LogUtility.error(logger, smContext.sipCallId, "Unsupported RTP payload type: " + pt);
			amf = null;
		}

		return amf;
	}

	/**
	 * Each call takes a new sequence number from hbSeqNoGenerator and uses the payload type the
	 * peer last sent; returns null if the payload cannot be serialized.
	 */
	private RtpPacket getHeartbeatPacket()
	{
		IssiPacketType packetType = new IssiPacketType();
		packetType.setMute(false);
		packetType.setType(9); // heartbeat
		packetType.setServiceOptions(0);
		packetType.setTxSeqNo(0);
		packetType.setLosingAudio(false);
		packetType.setInterval(15);

		IssiRtpPayload issiPayload = new IssiRtpPayload(packetType);
		byte[] bb = null;
		try
		{
			bb = issiPayload.asBytes();
		} catch (IssiRtpException e)
		{
			LogUtility.error(logger, smContext.sipCallId, "Cannot create a Heartbeat payload", e);
			return null;
		}

		RtpPacket rtpPacket = new RtpPacket();
		rtpPacket.setPayloadType(hbPayloadType);
		rtpPacket.setSequenceNumber(hbSeqNoGenerator.getSeqNo());
		rtpPacket.setSsrcIdentifier(2L);
		rtpPacket.setPayload(bb);

		return rtpPacket;
	}

	/**
	 * Uses a random UUID as the session id and the SIP call id as the group id, and derives the
	 * unicast and multicast flags from the user part of the To URI.
	 */
	private void startIpcSession()
	{
		Date startDateTime = new Date();
		SipURI sipToUri = (SipURI) smContext.sipToAddress.getURI();

		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(UUID.randomUUID().toString());
		smd.setGroupId(smContext.sipCallId);
		smd.setStartDateTime(startDateTime);
		IssiRadicalName toRadical = new IssiRadicalName(sipToUri.getUser());
		smd.setUnicast(toRadical.getSubscriberUnitId() != null);
		smd.setMulticast(toRadical.getSubscriberGroupId() != null);
		smd.setBroadcast(Boolean.FALSE);
		smd.setEmergency(Boolean.FALSE);
		List<Participant> participants = new ArrayList<>();
		Participant p = new Participant();
		p.setJoinDateTime(startDateTime);
		p.setAddress(sipToUri.toString());
		p.setDisplayName(
				(smContext.sipToAddress.getDisplayName() != null)
						? smContext.sipToAddress.getDisplayName()
						: sipToUri.toString());
		p.setOriginator(false);
		p.setAsserted(false);
		participants.add(p);
		if (!participants.isEmpty())
		{
			smd.setParticipants(participants);
		}

		String sessionId = smd.getSessionId();
		long sessionStartTime = smd.getStartDateTime().getTime();
		// The sequence is started before any message so that ANNOUNCEMENT gets the first number.
		smContext.sessionTopicSeqNoGenerator.startSequence(sessionId);
		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.timeStamp = sessionStartTime;
		try
		{
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		} catch (JAXBException e)
		{
			LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
			smContext.sessionTopicSeqNoGenerator.endSequence(sessionId);
			// The sequence is ended and sessionMetaData stays null, so a later type-4 packet tries
			// to open the session again.
			return;
		}
		// The route must be open before the first message is routed on it.
		smContext.sessionTopicSender.openRoute(sessionId);
		smContext.sessionTopicSender.route(ipcMsg, sessionId);

		ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.START;
		ipcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
		ipcMsg.sessionId = sessionId;
		ipcMsg.timeStamp = sessionStartTime;
		smContext.sessionTopicSender.route(ipcMsg, sessionId);

		// Assigned last, so any failure above leaves no session open.
		sessionMetaData = smd;
	}

	/**
	 * Needs the end date already set by the caller. END is routed even when XML fails, in which
	 * case it goes without a payload. Clearing sessionMetaData makes later endSession calls do
	 * nothing and lets a new type-4 packet start a new session.
	 */
	private void endIpcSession()
	{
		if (sessionMetaData == null)
		{
			return;
		}
		long sessionEndTime = sessionMetaData.getEndDateTime().getTime();
		String sessionId = sessionMetaData.getSessionId();

		SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
		sessionIpcMsg.messageType = SessionIpcMessageType.END;
		sessionIpcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator.getNextSeqNo(sessionId);
		sessionIpcMsg.sessionId = sessionId;
		sessionIpcMsg.timeStamp = sessionEndTime;
		try
		{
			sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(sessionMetaData);
		} catch (JAXBException e)
		{
			LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
		}
		smContext.sessionTopicSender.route(sessionIpcMsg, sessionId);

		smContext.sessionTopicSender.closeRoute(sessionId);
		smContext.sessionTopicSeqNoGenerator.endSequence(sessionId);
		sessionMetaData = null;
	}

	/**
	 * The stream shares the topic sender and sequence generator, so its messages are numbered in
	 * the same sequence as the session messages.
	 */
	private void startMediaIpcStreams(AudioMediaFormat amf, Date startDateTime)
	{
		MediaIpcStreamContext ipcContext = new MediaIpcStreamContext();

		ipcContext.sessionTopicSender = smContext.sessionTopicSender;
		ipcContext.sessionTopicSeqNoGenerator = smContext.sessionTopicSeqNoGenerator;

		audioIpcStream = new IssiAudioIpcStream(ipcContext, amf);

		String sessionId = sessionMetaData.getSessionId();

		try
		{
			audioIpcStream.start(sessionId, 1, startDateTime.getTime());
		} catch (IOException e)
		{
			LogUtility.error(logger, sessionId, "Cannot start RTP processing", e);
			audioIpcStream = null;

			sessionMetaData.setEndDateTime(sessionMetaData.getStartDateTime()); // 0 duration
			sessionMetaData.setDuration(0L);
			sessionMetaData.setEndReason(SessionEndReason.INTERNAL_ERROR);
			for (Participant p : sessionMetaData.getParticipants())
			{
				if (p.getLeaveDateTime() != null)
				{
					continue;
				}
				p.setLeaveDateTime(sessionMetaData.getEndDateTime());
				p.setDuration(0L);
			}
			endIpcSession();
			return;
		}

		// The sequencer has one provider, the audio stream; a non-null sequencer is what lets
		// sendMediaIpcMessages run.
		Vector<MediaIpcMessageProvider> providerVector = new Vector<MediaIpcMessageProvider>();
		providerVector.add(audioIpcStream);
		mediaMessageSequencer = new MediaIpcMessageSequencer(providerVector);
	}

	private void endMediaIpcStreams()
	{
		if (audioIpcStream == null)
		{
			return;
		}
		// The stream is stopped at the session time, and then every message still held is flushed
		// before the sequencer is dropped.
		long streamEndTime = getSessionTime();
		audioIpcStream.stop(streamEndTime);
		sendMediaIpcMessages(true);
		mediaMessageSequencer = null;
	}

	/**
	 * A true argument drains everything with getAll, while false forwards only what getNext
	 * releases; routing uses the session id, so a session must be open.
	 */
	private void sendMediaIpcMessages(boolean allIpcMsgs)
	{
		if (mediaMessageSequencer == null)
		{
			return;
		}

		List<MediaIpcMessage> ipcMsgList = (allIpcMsgs) ? mediaMessageSequencer.getAll()
				: mediaMessageSequencer.getNext();
		for (MediaIpcMessage ipcMsg : ipcMsgList)
		{
			smContext.sessionTopicSender.route(ipcMsg, sessionMetaData.getSessionId());
		}
	}

	public IssiSessionManager(IssiSessionManagerContext smContext)
	{
		this.smContext = smContext;
		sessionMetaData = null;

		hbPeriod = 15 * 1000;
		// Starting the timer now holds back the first timed heartbeat until about hbPeriod minus
		// one second, which is 14 s by default.
		hbSendTime = System.currentTimeMillis();
		hbSeqNoGenerator = new RtpSeqNoGenerator();
		hbPayloadType = 100;
		hbPacket = null;

		lastRtpPacket = null;

		audioIpcStream = null;
		startIpcSession();
	}

	@Override	// RtpPacketListener
	public void handleRtpPacket(RtpPacket rtpPacket)
	{
		//
		// Checks
		//
		if (rtpPacket.getPayload() == null)
		{
			return;
		}

		if (lastRtpPacket != null)
		{
			// This is the 16-bit difference with wrap-around. With last 65535 and new 0 it gives
			// 1, so the packet is accepted. An equal number gives 0 and 0xFFFF counts as older,
			// and both are dropped without updating lastRtpPacket.
			int seqNoDiff = (int) ((rtpPacket.getSequenceNumber()
					- lastRtpPacket.getSequenceNumber()) & 0xFFFF);
			if (seqNoDiff == 0 || seqNoDiff >= 0x8000)
			{
				return;
			}
			if (logger.isWarnEnabled())
			{
				// The gap is taken without wrap, so across a wrap it is negative and no warning
				// appears. With last 10 and new 13 it reports 2 lost.
				int seqNoGap = rtpPacket.getSequenceNumber() - lastRtpPacket.getSequenceNumber();
				seqNoGap = (seqNoGap >= 1) ? (seqNoGap - 1) : seqNoGap;
				if (seqNoGap > 0)
				{
					LogUtility.warn(logger, smContext.sipCallId, "Lost RTP packets: " + seqNoGap);
				}
			}
		}

		//
		// Process the ISSI payload
		//
		try
		{
			IssiRtpPayload issiPayload = new IssiRtpPayload(rtpPacket.getPayload());
			IssiPacketType packetType = issiPayload.getPacketType();
			if (packetType.getType() == 4)
			{
				Date startDateTime = new Date();
				// Once a session has ended, a new talk spurt opens a fresh one whose start time is
				// then used for the join time.
				if (sessionMetaData == null)
				{
					startIpcSession();
					startDateTime = sessionMetaData.getStartDateTime();
				}

				// The subscriber in the PTT control word is added as the originator, next to the
				// To participant.
				IssiRfPttControlWord rfPttControl = issiPayload.getRfPttControlWord();
				IssiSubscriberUnitId suid = rfPttControl.getSuid();
				Participant p = new Participant();
				p.setJoinDateTime(startDateTime);
				p.setAddress(suid.toHexString());
				p.setDisplayName(suid.toHexString());
				p.setOriginator(true);
				p.setAsserted(false);
				sessionMetaData.getParticipants().add(p);

				//
				// Send the updated SessionMetaData in an IPC message.
				//
				String sessionId = sessionMetaData.getSessionId();
				SessionIpcMessage sessionIpcMsg = new SessionIpcMessage();
				sessionIpcMsg.messageType = SessionIpcMessageType.UPDATE;
				sessionIpcMsg.sequenceNumber = smContext.sessionTopicSeqNoGenerator
						.getNextSeqNo(sessionId);
				sessionIpcMsg.sessionId = sessionId;
				sessionIpcMsg.timeStamp = startDateTime.getTime();
				try
				{
					sessionIpcMsg.messagePayload = SessionMetaDataXmlUtility
							.toXmlBytes(sessionMetaData);
				} catch (JAXBException e)
				{
					LogUtility.error(logger, sessionId, "Cannot create IPC payload", e);
				}
				smContext.sessionTopicSender.route(sessionIpcMsg, sessionId);

				// The format comes from this same packet. Returning here also skips updating
				// lastRtpPacket.
				AudioMediaFormat amf = getAudioMediaFormat(rtpPacket);
				if (amf == null)
				{
					return;
				}
				startMediaIpcStreams(amf, startDateTime);
			} else if (packetType.getType() == 3)
			{
				endSession(SessionEndReason.NORMAL);
			} else if ((packetType.getType() == 2
					|| packetType.getType() == 0) && audioIpcStream != null)
			{
				// Full-rate voice is used first; half-rate is used only when there is no full-rate
				// list.
				List<IssiFullRateVoice> fullRateVoiceList = issiPayload.getFullRateVoice();
				if (fullRateVoiceList != null)
				{
					audioIpcStream.handleFullRate(issiPayload.getFullRateVoice());
				} else
				{
					IssiHalfRateVoice halfRateVoice = issiPayload.getHalfRateVoice();
					if (halfRateVoice != null)
					{
						audioIpcStream.handleHalfRate(halfRateVoice);
					}
				}
				sendMediaIpcMessages(false);
			} else if (packetType.getType() == 10)
			{
				// Peer asks for a heartbeat; answer with one right away.
				hbPayloadType = rtpPacket.getPayloadType();
				if (packetType.getInterval() > 0)
				{
					// For example, an interval of 10 gives 10000 ms; zero or less keeps the
					// current period.
					hbPeriod = packetType.getInterval() * 1000;
				}
				// The reply is queued, and the next pendingRtpPacket call returns it without
				// waiting for the timer.
				hbPacket = getHeartbeatPacket();
			} else if (packetType.getType() == 9)
			{
				// Heartbeat from the peer
				hbPayloadType = rtpPacket.getPayloadType();
				if (packetType.getInterval() > 0)
				{
					hbPeriod = packetType.getInterval() * 1000;
				}
			}
		} catch (IssiRtpException e)
		{
			// A packet that fails to parse still becomes lastRtpPacket, so a repeat of the same
			// number is dropped.
			LogUtility.error(logger, smContext.sipCallId, "Cannot ISSI payload", e);
		}

		lastRtpPacket = rtpPacket;
	}

	/**
	 * Counts the calls with nothing queued; the timer is checked only on every 51st such call.
	 */
	private int hbCheck = 0;

	@Override	// RtpPacketListener
	public RtpPacket pendingRtpPacket()
	{
		RtpPacket rtpPacket = hbPacket;
		// Cleared at once so a queued reply is sent only once.
		hbPacket = null;

		//
		// We don't need to check every time we get called. Most of the time there is no
		// pending RTP packet. So, we do the processing below, only periodically.
		//
		if (rtpPacket == null)
		{
			hbCheck++;
			if (hbCheck <= 50)
			{
				return null;
			}
		}
		hbCheck = 0;

		long now = System.currentTimeMillis();
		// With the default 15000 ms, a heartbeat goes out once more than 14000 ms have passed. It
		// may be null if building the packet fails.
		if (rtpPacket == null && (now - hbSendTime) > (hbPeriod - 1000))
		{
			rtpPacket = getHeartbeatPacket();
		}

		if (rtpPacket != null)
		{
			// Any packet sent, queued reply or timed, restarts the heartbeat timer.
			hbSendTime = now;
		}

		return rtpPacket;
	}

	/**
	 * Does nothing without an open session. Media is flushed first so its last messages come
	 * before END. Participants without a leave time get the session end time and a duration
	 * measured from their join time.
	 */
	public void endSession(SessionEndReason endReason)
	{
		if (sessionMetaData == null)
		{
			return;
		}
		endMediaIpcStreams();

		long sessionEndTime = getSessionTime();
		sessionMetaData.setEndDateTime(new Date(sessionEndTime));
		sessionMetaData
				.setDuration(sessionEndTime - sessionMetaData.getStartDateTime().getTime());
		sessionMetaData.setEndReason(endReason);
		for (Participant p : sessionMetaData.getParticipants())
		{
			if (p.getLeaveDateTime() != null)
			{
				continue;
			}
			p.setLeaveDateTime(sessionMetaData.getEndDateTime());
			p.setDuration(
					sessionMetaData.getEndDateTime().getTime() - p.getJoinDateTime().getTime());
		}

		endIpcSession();
	}

}
