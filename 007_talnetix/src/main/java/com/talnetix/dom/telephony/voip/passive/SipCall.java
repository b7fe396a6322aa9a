package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.base.settings.InternalDialPlan;
import com.talnetix.base.settings.SignallingIDMap;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.talnetix.dom.telephony.voip.MediaProcessor;
import com.talnetix.dom.telephony.voip.MediaProcessorPool;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A SIP call followed from its sniffed signalling: the INVITE takes a channel and
 * starts the call, the SDP of the offer and of the answer route the RTP sent to
 * each party to a stream of the channel, BYE, CANCEL or a failed INVITE end it.
 *
 */
class SipCall {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	/** Signalling idle time after which an unanswered call is dropped (SIP timer B) */
	private static final long SETUP_TIMEOUT = 64000;
	/** Signalling idle time after which an answered call is dropped */
	private static final long CALL_TIMEOUT = 4 * 3600 * 1000L;

	private ChannelAllocator channelAllocator;
	private MediaProcessorPool medproPool;
	private CallEventListenerRegistrar registrar;
	private String callId;
	private int channelId = -1;
	private boolean answered = false;
	private boolean complete = false;
	private long idleTime = 0;
	private List<MediaProcessor> mediaProcessors = new ArrayList<MediaProcessor>();
	private List<InetSocketAddress> mediaEndpoints = new ArrayList<InetSocketAddress>();

	public SipCall(ChannelAllocator channelAllocator, MediaProcessorPool medproPool, String callId) {
		this.channelAllocator = channelAllocator;
		this.medproPool = medproPool;
		this.registrar = medproPool.getEventListenerRegistrar();
		this.callId = callId;
	}

	public String getCallId() {
		return callId;
	}

	public int getChannelId() {
		return channelId;
	}

	public boolean isProcessingComplete() {
		return complete;
	}

	private static String getUser(URI uri) {
		if (uri instanceof SipURI) {
			return ((SipURI) uri).getUser();
		}
		return uri.toString();
	}

	/**
	 * @return the audio endpoint of an SDP body, or null
	 */
	static InetSocketAddress getSdpAudioEndpoint(Message msg) {
		byte[] body = msg.getRawContent();
		if (body == null) {
			return null;
		}
		String host = null;
		int port = -1;
		for (String line : new String(body, StandardCharsets.UTF_8).split("\r?\n")) {
			if (line.startsWith("c=IN IP4 ") && port < 0) {
				host = line.substring(9).trim().split("/")[0];
			} else if (line.startsWith("m=audio ") && port < 0) {
				port = Integer.parseInt(line.split(" ")[1].split("/")[0]);
			} else if (line.startsWith("c=IN IP4 ") && port >= 0) {
				// media level connection overrides session level
				host = line.substring(9).trim().split("/")[0];
			}
		}
		if (host == null || port <= 0) {
			return null;
		}
		return new InetSocketAddress(host, port);
	}

	private void addMediaEndpoint(Message msg) {
		InetSocketAddress endpoint = getSdpAudioEndpoint(msg);
		if (endpoint == null || mediaEndpoints.contains(endpoint) || mediaEndpoints.size() >= 2) {
			return;
		}
		int streamId = mediaEndpoints.size();
		mediaEndpoints.add(endpoint);
		mediaProcessors.add(medproPool.allocate(channelId, streamId, endpoint));
		if (logger.isDebugEnabled()) {
			logger.debug(callId + ": channel " + channelId + " stream " + streamId + " is RTP to " + endpoint);
		}
	}

	private void startCall(Request invite) {
		channelId = channelAllocator.allocateChannel();
		if (channelId == -1) {
			logger.warn(callId + ": no free channel, call not recorded");
			complete = true;
			return;
		}
		long now = System.currentTimeMillis();
		registrar.notifyNewCall(now, channelId);

		SignallingIDMap idMap = EmbeddedDB.getInstance().getSignallingIDMap();
		InternalDialPlan dialPlan = EmbeddedDB.getInstance().getInternalDialPlan();
		String rawFromCli = getUser(((FromHeader) invite.getHeader(FromHeader.NAME)).getAddress().getURI());
		String rawToCli = getUser(((ToHeader) invite.getHeader(ToHeader.NAME)).getAddress().getURI());
		String mapFromCli = idMap.getMappedSignallingID(rawFromCli);
		String mapToCli = idMap.getMappedSignallingID(rawToCli);
		int callType = 1;
		if (dialPlan.isInternal(mapFromCli)) {
			callType = dialPlan.isInternal(mapToCli) ? 4 : 3;
		} else if (dialPlan.isInternal(mapToCli)) {
			callType = 2;
		}
		registrar.notifyCLI(now, channelId, rawFromCli, rawToCli, mapFromCli, mapToCli, callType);
		logger.info(callId + ": call from " + rawFromCli + " to " + rawToCli + " on channel " + channelId);
	}

	private void endCall() {
		if (complete) {
			return;
		}
		complete = true;
		if (channelId == -1) {
			return;
		}
		for (MediaProcessor mp : mediaProcessors) {
			medproPool.release(mp);
		}
		mediaProcessors.clear();
		registrar.notifyCallComplete(System.currentTimeMillis(), channelId);
		channelAllocator.releaseChannel(channelId);
		logger.info(callId + ": call on channel " + channelId + " ended");
	}

	/**
	 * Follow one SIP message of the call.
	 */
	public void processMessage(Message sipMessage, InetSocketAddress source, InetSocketAddress destination) {
		if (complete) {
			return;
		}
		idleTime = 0;
		if (sipMessage instanceof Request) {
			Request request = (Request) sipMessage;
			String method = request.getMethod();
			if (Request.INVITE.equals(method)) {
				if (channelId == -1) {
					startCall(request);
					if (complete) {
						return;
					}
				}
				addMediaEndpoint(request);
			} else if (Request.ACK.equals(method)) {
				addMediaEndpoint(request);
			} else if (Request.BYE.equals(method) || Request.CANCEL.equals(method)) {
				endCall();
			}
			return;
		}
		Response response = (Response) sipMessage;
		CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
		if (cseq == null || !Request.INVITE.equals(cseq.getMethod())) {
			return;
		}
		int status = response.getStatusCode();
		if (status >= 300 && !answered) {
			endCall();
		} else if (status >= 180) {
			if (status >= 200) {
				answered = true;
			}
			addMediaEndpoint(response);
		}
	}

	/**
	 * Time passed without signalling: drop calls whose end was not seen.
	 */
	public void handleTimerTick(long period) {
		idleTime += period;
		if (idleTime >= (answered ? CALL_TIMEOUT : SETUP_TIMEOUT)) {
			logger.warn(callId + ": no signalling for " + idleTime + "ms, ending call");
			endCall();
		}
	}

	public void shutdown() {
		endCall();
	}
}
