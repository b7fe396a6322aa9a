package com.talnetix.dom.telephony.voip;

import java.util.BitSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hands out the recorder's channels to calls: channel numbers startChannel to
 * startChannel + channelCnt - 1, the lowest free one first.
 *
 */
public class ChannelAllocator {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.telephony.voip");

	private final int startChannel;
	private final int channelCnt;
	private final BitSet inUse;

	public ChannelAllocator(int startChannel, int channelCnt) {
		this.startChannel = startChannel;
		this.channelCnt = Math.max(0, channelCnt);
		this.inUse = new BitSet(this.channelCnt);
	}

	/**
	 * @return a free channel, or -1 when all channels are in use
	 */
	public synchronized int allocateChannel() {
		int idx = inUse.nextClearBit(0);
		if (idx >= channelCnt) {
			logger.warn("No free channel, " + channelCnt + " channels in use");
			return -1;
		}
		inUse.set(idx);
		return startChannel + idx;
	}

	/**
	 * Give back a channel handed out before.
	 */
	public synchronized void releaseChannel(int channelId) {
		int idx = channelId - startChannel;
		if (idx >= 0 && idx < channelCnt) {
			inUse.clear(idx);
		}
	}

	public int getStartChannel() {
		return startChannel;
	}

	public int getChannelCount() {
		return channelCnt;
	}
}
