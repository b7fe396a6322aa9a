package com.talnetix.dom.telephony;

import com.talnetix.base.audio.MediaFormat;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the call event listeners of the recorder and passes every call event
 * to the listeners of its channel and to the listeners of all channels.
 *
 */
public class CallEventListenerRegistrar {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony");

	private static class Registration {
		final CallEventListener listener;
		final int channelId;

		Registration(CallEventListener listener, int channelId) {
			this.listener = listener;
			this.channelId = channelId;
		}
	}

	/** Channel ID of a listener of all channels */
	public static final int ALL_CHANNELS = -1;

	private List<Registration> registrations = new CopyOnWriteArrayList<Registration>();

	/**
	 * Register a listener of one channel, or of all channels with {@link #ALL_CHANNELS}.
	 */
	public void addListener(CallEventListener listener, int channelId) {
		registrations.add(new Registration(listener, channelId));
	}

	/**
	 * Remove a listener registered for a channel.
	 */
	public void removeListener(CallEventListener listener, int channelId) {
		for (Registration r : registrations) {
			if (r.listener == listener && r.channelId == channelId) {
				registrations.remove(r);
				return;
			}
		}
	}

	private interface Notification {
		void send(CallEventListener listener);
	}

	private void notify(int channelId, Notification n) {
		for (Registration r : registrations) {
			if (r.channelId == ALL_CHANNELS || r.channelId == channelId) {
				try {
					n.send(r.listener);
				} catch (RuntimeException e) {
					logger.error("Call event listener " + r.listener + " failed on channel " + channelId, e);
				}
			}
		}
	}

	public void notifyNewCall(long time, int channelId) {
		notify(channelId, l -> l.handleNewCall(time, channelId));
	}

	public void notifyCallType(long time, int channelId, short callType) {
		notify(channelId, l -> l.handleCallType(time, channelId, callType));
	}

	public void notifyCLI(long time, int channelId, String rawFromCli, String rawToCli,
			String mapFromCli, String mapToCli, int callType) {
		notify(channelId, l -> l.handleCLI(time, channelId, rawFromCli, rawToCli, mapFromCli, mapToCli, callType));
	}

	public void notifyNewStream(long time, int channelId, int streamId, MediaFormat format) {
		notify(channelId, l -> l.handleNewStream(time, channelId, streamId, format));
	}

	public void notifyNewMediaFormat(int channelId, int streamId, MediaFormat format) {
		notify(channelId, l -> l.handleNewMediaFormat(channelId, streamId, format));
	}

	public void notifyMedia(long time, int channelId, int streamId, byte[] mediaBuffer, int bufferContent) {
		notify(channelId, l -> l.handleMedia(time, channelId, streamId, mediaBuffer, bufferContent));
	}

	public void notifyDTMF(long time, int channelId, String digits) {
		notify(channelId, l -> l.handleDTMF(time, channelId, digits));
	}

	public void notifyTerminateStream(long time, int channelId, int streamId) {
		notify(channelId, l -> l.handleTerminateStream(time, channelId, streamId));
	}

	public void notifyCallComplete(long time, int channelId) {
		notify(channelId, l -> l.handleCallComplete(time, channelId));
	}
}
