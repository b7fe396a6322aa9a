package com.talnetix.dom.telephony.genv;

import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.genv.ni.GenVConnectorContext;
import com.talnetix.dom.telephony.genv.ni.GenVNetworkInterface;
import com.talnetix.dom.telephony.genv.ri.GenVRecordingInterface;
import com.talnetix.dom.telephony.voip.ChannelAllocator;

import java.net.URI;

/**
 * The GenV telephony provider: the embedded media servers (network interface)
 * send their sessions over the embedded broker to the recording interface,
 * which records them on the recorder's channels.
 *
 */
public class GenVProvider {

	private GenVRecordingInterface recordingInterface;
	private GenVNetworkInterface networkInterface;

	public GenVProvider(ChannelAllocator channelAllocator, CallEventListenerRegistrar registrar) {
		recordingInterface = new GenVRecordingInterface(channelAllocator, registrar);
		networkInterface = new GenVNetworkInterface();
	}

	/**
	 * Start receiving sessions, then start the media servers.
	 */
	public void start(GenVConnectorContext conContext) throws TelephonyProviderException {
		recordingInterface.start(URI.create("embedded:///"), GenVProviderConstants.IPC_SESSION_TOPIC);
		networkInterface.start(conContext);
	}

	public GenVRecordingInterface getRecordingInterface() {
		return recordingInterface;
	}

	public void handleCallListenerJoined(CallEventListener listener, int channelId) {
		recordingInterface.handleCallListenerJoined(listener, channelId);
	}

	public void handleCallListenerLeft(CallEventListener listener, int channelId) {
		recordingInterface.handleCallListenerLeft(listener, channelId);
	}

	/**
	 * Stop the media servers, then the sessions in progress.
	 */
	public void shutdown() {
		networkInterface.stop();
		recordingInterface.shutdown();
	}
}
