package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.base.settings.SnifferCallManagerType;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.voip.CallManager;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.talnetix.dom.telephony.voip.MediaProcessorPool;
import com.talnetix.dom.telephony.voip.NetworkConnector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The passive (sniffer) telephony provider: packets of the sniffer channel the
 * sniffer settings choose go through the network connector to the SIP call manager,
 * which records the calls on the recorder's channels.
 *
 */
public class SnifferProvider {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.sniffer");

	private static final long IDLE_SLEEP = 5;

	private ChannelAllocator channelAllocator;
	private CallEventListenerRegistrar registrar;
	private NetworkConnector networkConnector;
	private CallManager callManager;
	private volatile boolean running;
	private Thread processor;

	public SnifferProvider(ChannelAllocator channelAllocator, CallEventListenerRegistrar registrar) {
		this.channelAllocator = channelAllocator;
		this.registrar = registrar;
	}

	/**
	 * Open the sniffer channel and start following calls.
	 */
	public synchronized void start() throws TelephonyProviderException {
		if (running) {
			return;
		}
		networkConnector = new SnifferNetworkConnector();
		if (EmbeddedDB.getInstance().getSnifferProviderSettings().getCallManagerType() == SnifferCallManagerType.SIP.getType()) {
			callManager = new SipCallManager(channelAllocator, new MediaProcessorPool(networkConnector, registrar));
			networkConnector.addSipProcessor(callManager);
		}
		running = true;
		processor = new Thread("Sniffer Provider") {
			public void run() {
				while (running) {
					networkConnector.processPackets();
					try {
						Thread.sleep(IDLE_SLEEP);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		processor.setDaemon(true);
		processor.start();
		logger.info("Sniffer provider started");
	}

	public void handleCallListenerJoined(CallEventListener monitor, int channelId) {
		if (callManager != null) {
			callManager.handleCallListenerJoined(monitor, channelId);
		}
	}

	public void handleCallListenerLeft(CallEventListener monitor, int channelId) {
		if (callManager != null) {
			callManager.handleCallListenerLeft(monitor, channelId);
		}
	}

	/**
	 * End the calls in progress and close the sniffer channel.
	 */
	public synchronized void shutdown() {
		if (!running) {
			return;
		}
		running = false;
		try {
			processor.join(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (callManager != null) {
			callManager.shutdown();
			callManager = null;
		}
		networkConnector.shutdown();
		logger.info("Sniffer provider stopped");
	}
}
