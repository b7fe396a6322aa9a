package com.talnetix.dom.telephony.voip;

import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.TelephonyProviderException;

/**
 * Base of the call managers that follow the calls seen in signalling packets,
 * record them on channels and route their RTP to media processors.
 *
 */
public abstract class CallManager implements PacketProcessor {

	protected ChannelAllocator channelAllocator;
	protected MediaProcessorPool medproPool;

	public CallManager(ChannelAllocator channelAllocator, MediaProcessorPool medproPool) throws TelephonyProviderException {
		if (channelAllocator == null || medproPool == null) {
			throw new TelephonyProviderException("Call manager needs a channel allocator and a media processor pool");
		}
		this.channelAllocator = channelAllocator;
		this.medproPool = medproPool;
	}

	/**
	 * End all calls and stop.
	 */
	public abstract void shutdown();

	/**
	 * A listener joined a channel: tell it of the call in progress there.
	 */
	public abstract void handleCallListenerJoined(CallEventListener monitor, int channelId);

	/**
	 * A listener of all channels joined: tell it of the calls in progress.
	 */
	public abstract void handleCallListenerJoined(CallEventListener monitor);

	/**
	 * A listener left a channel: end the call in progress there for it.
	 */
	public abstract void handleCallListenerLeft(CallEventListener monitor, int channelId);

	/**
	 * A listener of all channels left: end the calls in progress for it.
	 */
	public abstract void handleCallListenerLeft(CallEventListener monitor);
}
