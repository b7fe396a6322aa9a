package com.talnetix.dom.recorder;

import com.talnetix.app.services.NetworkService;
import com.talnetix.base.settings.ChannelConfiguration;
import com.talnetix.base.settings.SnifferClientConnectionType;
import com.talnetix.base.settings.db.EmbeddedDB;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.CallEventListenerRegistrar;
import com.talnetix.dom.telephony.TelephonyProviderException;
import com.talnetix.dom.telephony.genv.GenVProvider;
import com.talnetix.dom.telephony.genv.ni.GenVConnectorContext;
import com.talnetix.dom.telephony.voip.ChannelAllocator;
import com.talnetix.dom.telephony.voip.passive.SnifferProvider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recorder: records the calls of its telephony providers (GenV embedded media
 * servers, passive sniffer) on its channels and passes their events to the
 * channels' listeners. It has as many channels as configured, at most as many
 * as licensed.
 *
 */
public class Recorder {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.recorder");

	private static Recorder instance = new Recorder();

	public static Recorder getInstance() {
		return instance;
	}

	private CallEventListenerRegistrar registrar = new CallEventListenerRegistrar();
	private ChannelAllocator channelAllocator = new ChannelAllocator(1, 0);
	private GenVProvider genvProvider;
	private SnifferProvider snifferProvider;

	private Recorder() {
	}

	public CallEventListenerRegistrar getEventListenerRegistrar() {
		return registrar;
	}

	public synchronized boolean isRunning() {
		return genvProvider != null;
	}

	/**
	 * Start recording.
	 *
	 * @param licensedChannelCnt channels the recorder's licence allows
	 */
	public synchronized void start(short licensedChannelCnt) throws TelephonyProviderException {
		if (genvProvider != null) {
			return;
		}
		ChannelConfiguration cc = EmbeddedDB.getInstance().getChannelConfiguration();
		int channelCnt = Math.min(cc.getChannelCount() - cc.getStartChannel() + 1, licensedChannelCnt);
		channelAllocator = new ChannelAllocator(cc.getStartChannel(), channelCnt);
		logger.info("Recorder starting with " + channelAllocator.getChannelCount() + " channels from " + cc.getStartChannel()
				+ ", " + licensedChannelCnt + " licensed");

		genvProvider = new GenVProvider(channelAllocator, registrar);
		genvProvider.start(new GenVConnectorContext(licensedChannelCnt, NetworkService.getInstance().getInetInterfaces()));
		if (EmbeddedDB.getInstance().getSnifferProviderSettings().getClientConnectionType() != SnifferClientConnectionType.DISABLED.getType()) {
			snifferProvider = new SnifferProvider(channelAllocator, registrar);
			try {
				snifferProvider.start();
			} catch (TelephonyProviderException e) {
				logger.error("Sniffer provider not started", e);
				snifferProvider = null;
			}
		}
		logger.info("Recorder started");
	}

	/**
	 * Stop recording: the calls in progress end.
	 */
	public synchronized void stop() {
		if (genvProvider == null) {
			return;
		}
		if (snifferProvider != null) {
			snifferProvider.shutdown();
			snifferProvider = null;
		}
		genvProvider.shutdown();
		genvProvider = null;
		logger.info("Recorder stopped");
	}

	/**
	 * @return true if a channel of the recorder may be monitored
	 */
	public synchronized boolean isMonitoringEnabled(int channelId) {
		int idx = channelId - channelAllocator.getStartChannel();
		return genvProvider != null && idx >= 0 && idx < channelAllocator.getChannelCount();
	}

	/**
	 * A listener of a channel's call events joins; it is told of the call in progress.
	 */
	public synchronized void addCallEventListener(CallEventListener listener, int channelId) {
		registrar.addListener(listener, channelId);
		if (genvProvider != null) {
			genvProvider.handleCallListenerJoined(listener, channelId);
		}
		if (snifferProvider != null) {
			snifferProvider.handleCallListenerJoined(listener, channelId);
		}
	}

	/**
	 * A listener of a channel's call events leaves; the call in progress ends for it.
	 */
	public synchronized void removeCallEventListener(CallEventListener listener, int channelId) {
		if (genvProvider != null) {
			genvProvider.handleCallListenerLeft(listener, channelId);
		}
		if (snifferProvider != null) {
			snifferProvider.handleCallListenerLeft(listener, channelId);
		}
		registrar.removeListener(listener, channelId);
	}

	/**
	 * A listener starts taking a channel's media; it is told of the streams in progress.
	 */
	public synchronized void startMediaRecording(CallEventListener listener, int channelId) throws TelephonyProviderException {
		if (genvProvider == null) {
			throw new TelephonyProviderException("Recorder not running");
		}
		genvProvider.getRecordingInterface().startRecording(listener, channelId);
	}

	/**
	 * A listener stops taking a channel's media; the streams in progress end for it.
	 */
	public synchronized void stopMediaRecording(CallEventListener listener, int channelId) throws TelephonyProviderException {
		if (genvProvider == null) {
			throw new TelephonyProviderException("Recorder not running");
		}
		genvProvider.getRecordingInterface().stopRecording(listener, channelId);
	}
}
