package com.talnetix.dom.telephony.voip;

import com.talnetix.base.audio.MediaFormat;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.dorlatro.protocol.rtp.RtpPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns the RTP packets sent to one endpoint into a stream of a channel: the
 * first G.711 packet starts the stream, each packet's payload is a media frame.
 *
 */
public class MediaProcessor implements PacketProcessor {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.voip");

	private CallEventListenerRegistrar registrar;
	private int channelId;
	private int streamId;
	private InetSocketAddress destination;
	private MediaFormat format;

	MediaProcessor(CallEventListenerRegistrar registrar, int channelId, int streamId, InetSocketAddress destination) {
		this.registrar = registrar;
		this.channelId = channelId;
		this.streamId = streamId;
		this.destination = destination;
	}

	public InetSocketAddress getDestination() {
		return destination;
	}

	private static MediaFormat getMediaFormat(int payloadType, int frameSize) {
		MediaFormat mf = new MediaFormat();
		switch (payloadType) {
		case 0:
			mf.codec = "PCMU";
			break;
		case 8:
			mf.codec = "PCMA";
			break;
		default:
			return null;
		}
		mf.noOfChannels = 1;
		mf.frameSize = frameSize;
		mf.sampleRate = 8000f;
		mf.sampleSize = 8;
		return mf;
	}

	@Override
	public synchronized void processPacket(Packet packet) {
		RtpPacket rtp = packet.getRtpPacket();
		if (rtp == null) {
			return;
		}
		byte[] samples = rtp.getPayload();
		long now = System.currentTimeMillis();
		if (format == null) {
			format = getMediaFormat(rtp.getPayloadType(), samples.length);
			if (format == null) {
				logger.debug("Channel " + channelId + ": ignoring RTP payload type " + rtp.getPayloadType());
				return;
			}
			registrar.notifyNewStream(now, channelId, streamId, format);
		} else if (format.frameSize != samples.length) {
			format.frameSize = samples.length;
			registrar.notifyNewMediaFormat(channelId, streamId, format);
		}
		registrar.notifyMedia(now, channelId, streamId, samples, 1);
	}

	/**
	 * End the stream if it started.
	 */
	synchronized void terminate() {
		if (format != null) {
			registrar.notifyTerminateStream(System.currentTimeMillis(), channelId, streamId);
			format = null;
		}
	}
}
