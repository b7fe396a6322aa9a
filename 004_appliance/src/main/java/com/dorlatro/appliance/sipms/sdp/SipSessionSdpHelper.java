package com.dorlatro.appliance.sipms.sdp;

import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.ipc.rtp.RtpAudioIpcStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpAudioStream;
import com.dorlatro.appliance.ipc.rtp.RtpAvpStream;
import com.dorlatro.appliance.sipms.rtp.RtpAudioPacketPipe;
import com.dorlatro.media.AudioMediaFormat;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;
import com.dorlatro.protocol.sdp.RtpSocketSdpHelper;
import com.dorlatro.protocol.sdp.SessionDescriptionExternaliser;
import com.dorlatro.util.LogUtility;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.Origin;
import javax.sdp.SdpException;
import javax.sdp.SessionDescription;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SDP offer/answer for the SIP user agents: RTP ports from the allocator, and the RTP streams and
 * pipes that receive the media the session descriptions agree on.
 */
public class SipSessionSdpHelper extends RtpSocketSdpHelper {
	private static Logger logger = LoggerFactory.getLogger(SipSessionSdpHelper.class);

	private MediaIpcStreamContext msContext;

	// The ISSI peer's RTP address by the local port answering it, until its pipe is made
	private final Map<Integer, InetSocketAddress> issiPeerRtpAddresses = new ConcurrentHashMap<Integer, InetSocketAddress>();

	public SipSessionSdpHelper(RtpSocketAddressAllocator rtpSocketAllocator, MediaIpcStreamContext msContext) {
		super(rtpSocketAllocator);
		this.msContext = msContext;
	}

	public void enableExternaliser(String externalIp, int externalPortBase) {
		this.sdExternaliser = new SessionDescriptionExternaliser(getMediaIp(), getMediaPortBase(), externalIp, externalPortBase);
	}

	// The local (internal) RTP socket address of a media description of our own SD, or null if disabled
	private InetSocketAddress getLocalRtpAddress(MediaDescription md) throws SdpException {
		int port = md.getMedia().getMediaPort();
		return (port <= 0) ? null : new InetSocketAddress(getMediaIp(), port);
	}

	private SessionDescription createSessionDescription(String ip) throws SdpException {
		SessionDescription sd = sdFactory.createSessionDescription();
		long ts = System.currentTimeMillis();
		Origin o = sdFactory.createOrigin("trvr", ts, ts, "IN", "IP4", ip);
		sd.setOrigin(o);
		Connection c = sdFactory.createConnection("IN", "IP4", ip);
		sd.setConnection(c);
		return sd;
	}

	/**
	 * RTP streams for the audio media of our SD answer (labels and inactivity taken from it).
	 */
	public Vector<RtpAvpStream> getRtpAvpStreams(SessionDescription answerSd) throws SdpException {
		return getRtpAvpStreams(answerSd, answerSd);
	}

	/**
	 * RTP streams for the audio media negotiated by an SD pair: the local ports are those of our
	 * own SD (ownSd), the media formats those of the answer.
	 */
	public Vector<RtpAvpStream> getRtpAvpStreams(SessionDescription ownSd, SessionDescription answerSd) throws SdpException {
		Vector<RtpAvpStream> streams = new Vector<RtpAvpStream>();
		Vector<MediaDescription> ownMds = internaliseSessionDescription(ownSd).getMediaDescriptions(true);
		Vector<MediaDescription> answerMds = answerSd.getMediaDescriptions(true);
		for (int idx = 0; idx < ownMds.size() && idx < answerMds.size(); idx++) {
			MediaDescription answerMd = answerMds.get(idx);
			InetSocketAddress rtpIsa = getLocalRtpAddress(ownMds.get(idx));
			AudioMediaFormat amf = getAudioMediaFormat(answerMd);
			if (rtpIsa == null || amf == null || answerMd.getMedia().getMediaPort() <= 0)
				continue;

			if (logger.isDebugEnabled())
				LogUtility.debug(logger, rtpIsa.toString(), "RTP stream for " + amf.codecType);
			RtpAvpStream stream = new RtpAvpAudioStream(new RtpPacketDatagramPipe(rtpIsa), new RtpAudioIpcStream(msContext, amf));
			stream.setLabel(getStreamLabel(ownMds.get(idx)) != null ? getStreamLabel(ownMds.get(idx)) : getStreamLabel(answerMd));
			stream.setInactive(isStreamInactive(answerMd));
			streams.add(stream);
		}
		return streams;
	}

	/**
	 * Audio RTP pipes for the media of our SD answer.
	 */
	public Vector<RtpPacketPipe> getRtpPacketPipes(SessionDescription answerSd) throws SdpException {
		return getRtpPacketPipes(answerSd, answerSd);
	}

	/**
	 * Audio RTP pipes for the media negotiated by an SD pair (local ports from our own SD).
	 */
	public Vector<RtpPacketPipe> getRtpPacketPipes(SessionDescription ownSd, SessionDescription answerSd) throws SdpException {
		Vector<RtpPacketPipe> pipes = new Vector<RtpPacketPipe>();
		Vector<MediaDescription> ownMds = internaliseSessionDescription(ownSd).getMediaDescriptions(true);
		Vector<MediaDescription> answerMds = answerSd.getMediaDescriptions(true);
		for (int idx = 0; idx < ownMds.size() && idx < answerMds.size(); idx++) {
			InetSocketAddress rtpIsa = getLocalRtpAddress(ownMds.get(idx));
			AudioMediaFormat amf = getAudioMediaFormat(answerMds.get(idx));
			if (rtpIsa == null || amf == null || answerMds.get(idx).getMedia().getMediaPort() <= 0)
				continue;
			pipes.add(new RtpAudioPacketPipe(new RtpPacketDatagramPipe(rtpIsa), amf));
		}
		return pipes;
	}

	/**
	 * P25 ISSI answer: the first offered payload type of each audio medium is accepted as is
	 * (ISSI payloads are not G.711); a medium gets port 0 when no RTP port is free.
	 */
	public SessionDescription getIssiAnswerSessionDescription(SessionDescription offerSd) throws SdpException {
		SessionDescription answerSd = createSessionDescription(getMediaIp());
		answerSd.setTimeDescriptions(offerSd.getTimeDescriptions(false));
		Vector<MediaDescription> mdAnswerVector = new Vector<MediaDescription>();
		Vector<MediaDescription> mdOfferVector = offerSd.getMediaDescriptions(true);
		for (MediaDescription offerMd : mdOfferVector) {
			Vector<String> mfVector = offerMd.getMedia().getMediaFormats(true);
			int port = 0;
			if ("audio".equals(offerMd.getMedia().getMediaType()) && offerMd.getMedia().getMediaPort() > 0
					&& mfVector != null && !mfVector.isEmpty()) {
				port = acqureMediaPort();
			}
			if (port <= 0) {
				mdAnswerVector.add(getDisabledMediaDescription(offerMd));
				continue;
			}
			Connection offerC = (offerMd.getConnection() != null) ? offerMd.getConnection() : offerSd.getConnection();
			if (offerC != null) {
				issiPeerRtpAddresses.put(port, new InetSocketAddress(offerC.getAddress(), offerMd.getMedia().getMediaPort()));
			}
			String pt = mfVector.get(0);
			MediaDescription answerMd = sdFactory.createMediaDescription(offerMd.getMedia().getMediaType(), port, 1,
					offerMd.getMedia().getProtocol(), new String[] { pt });
			Vector<Attribute> attrVector = new Vector<Attribute>();
			for (Object o : offerMd.getAttributes(true)) {
				Attribute a = (Attribute) o;
				String v = a.getValue();
				if (("rtpmap".equals(a.getName()) || "fmtp".equals(a.getName())) && v != null && v.startsWith(pt + " "))
					attrVector.add(a);
			}
			attrVector.add(sdFactory.createAttribute("recvonly", null));
			answerMd.setAttributes(attrVector);
			mdAnswerVector.add(answerMd);
		}
		answerSd.setMediaDescriptions(mdAnswerVector);
		return externaliseSessionDescription(answerSd);
	}

	/**
	 * The RTP pipe of an ISSI SD answer, connected to the offering peer (heartbeats go back to it),
	 * or null if no medium got a port.
	 */
	public RtpPacketPipe getIssiRtpPacketPipe(SessionDescription answerSd) throws SdpException {
		Vector<MediaDescription> mds = internaliseSessionDescription(answerSd).getMediaDescriptions(true);
		for (MediaDescription md : mds) {
			InetSocketAddress rtpIsa = getLocalRtpAddress(md);
			if (rtpIsa != null)
				return new RtpPacketDatagramPipe(rtpIsa, issiPeerRtpAddresses.remove(rtpIsa.getPort()));
		}
		return null;
	}

	/**
	 * ED-137 recording answer: the media is taken over RTSP, so each offered medium is answered
	 * with the recorder's RTSP server address and port.
	 */
	public SessionDescription getED137AnswerSessionDescription(SessionDescription offerSd, InetSocketAddress rtspSocketAddress)
			throws SdpException {
		SessionDescription answerSd = createSessionDescription(rtspSocketAddress.getAddress().getHostAddress());
		answerSd.setTimeDescriptions(offerSd.getTimeDescriptions(false));
		Vector<MediaDescription> mdAnswerVector = new Vector<MediaDescription>();
		Vector<MediaDescription> mdOfferVector = offerSd.getMediaDescriptions(true);
		for (MediaDescription offerMd : mdOfferVector) {
			Vector<String> mfVector = offerMd.getMedia().getMediaFormats(true);
			MediaDescription answerMd = sdFactory.createMediaDescription(offerMd.getMedia().getMediaType(),
					rtspSocketAddress.getPort(), 1, "TCP/RTSP", mfVector.toArray(new String[mfVector.size()]));
			answerMd.setAttributes(offerMd.getAttributes(true));
			mdAnswerVector.add(answerMd);
		}
		answerSd.setMediaDescriptions(mdAnswerVector);
		return answerSd;
	}
}
