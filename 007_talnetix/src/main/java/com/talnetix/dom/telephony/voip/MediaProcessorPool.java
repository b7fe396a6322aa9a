package com.talnetix.dom.telephony.voip;

import com.talnetix.dom.telephony.CallEventListenerRegistrar;

import java.net.InetSocketAddress;

/**
 * Gives the calls of a call manager media processors: each takes the RTP packets
 * sent to one endpoint from the network connector and passes them on as a
 * stream of the call's channel.
 *
 */
public class MediaProcessorPool {

	private NetworkConnector networkConnector;
	private CallEventListenerRegistrar registrar;

	public MediaProcessorPool(NetworkConnector networkConnector, CallEventListenerRegistrar registrar) {
		this.networkConnector = networkConnector;
		this.registrar = registrar;
	}

	public CallEventListenerRegistrar getEventListenerRegistrar() {
		return registrar;
	}

	/**
	 * Route the RTP sent to an endpoint to a new media processor.
	 *
	 * @param channelId channel of the call
	 * @param streamId stream of the call
	 * @param destination RTP endpoint (address and port) of one party
	 * @return media processor
	 */
	public MediaProcessor allocate(int channelId, int streamId, InetSocketAddress destination) {
		MediaProcessor mp = new MediaProcessor(registrar, channelId, streamId, destination);
		networkConnector.addRtpDestinationProcessor(destination, mp);
		return mp;
	}

	/**
	 * Stop routing RTP to a media processor; a stream it started ends.
	 */
	public void release(MediaProcessor mp) {
		networkConnector.removeRtpDestinationProcessor(mp.getDestination(), mp);
		mp.terminate();
	}
}
