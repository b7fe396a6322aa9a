package com.dorlatro.ipc.topic.session;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Merges the media IPC messages of a session's streams into one sequence in time stamp order.
 * <p>
 * Messages are released up to a time all streams have reached, so that no stream can later
 * produce an earlier message. A stream lagging more than the maximum delay behind the most
 * advanced stream is not waited for: its late messages are moved up by the stream (see
 * {@link MediaIpcMessageProvider#getIpcMessages(long, long)}). Messages are held back for at
 * least the minimum delay behind the most advanced stream.
 *
 */
public class MediaIpcMessageSequencer {

	public static final long DEFAULT_MIN_DELAY = 100L;
	public static final long DEFAULT_MAX_DELAY = 500L;

	private List<? extends MediaIpcMessageProvider> providerList;
	private long minDelay;
	private long maxDelay;
	private long sequencerTime;

	/**
	 * Constructor
	 * @param providerList	The session's streams (the list may grow while the session runs)
	 * @param minDelay		Milliseconds messages are held behind the most advanced stream
	 * @param maxDelay		Milliseconds a lagging stream is waited for at most
	 */
	public MediaIpcMessageSequencer(List<? extends MediaIpcMessageProvider> providerList, long minDelay, long maxDelay) {
		if (providerList == null) {
			throw new IllegalArgumentException("No media IPC message providers");
		}
		if (minDelay < 0 || maxDelay < minDelay) {
			throw new IllegalArgumentException("Invalid delays: " + minDelay + ", " + maxDelay);
		}
		this.providerList = providerList;
		this.minDelay = minDelay;
		this.maxDelay = maxDelay;
		this.sequencerTime = Long.MIN_VALUE;
	}

	/**
	 * Constructor with the default delays.
	 * @param providerList	The session's streams (the list may grow while the session runs)
	 */
	public MediaIpcMessageSequencer(List<? extends MediaIpcMessageProvider> providerList) {
		this(providerList, DEFAULT_MIN_DELAY, DEFAULT_MAX_DELAY);
	}

	private List<MediaIpcMessageProvider> getProviders() {
		synchronized (providerList) {
			return new ArrayList<MediaIpcMessageProvider>(providerList);
		}
	}

	// merge the streams' message lists, keeping each stream's own order
	private static List<MediaIpcMessage> merge(List<List<MediaIpcMessage>> msgLists) {
		List<MediaIpcMessage> mergedList = new LinkedList<MediaIpcMessage>();
		List<Iterator<MediaIpcMessage>> iterators = new ArrayList<Iterator<MediaIpcMessage>>();
		List<MediaIpcMessage> heads = new ArrayList<MediaIpcMessage>();
		for (List<MediaIpcMessage> msgList : msgLists) {
			Iterator<MediaIpcMessage> it = msgList.iterator();
			if (it.hasNext()) {
				iterators.add(it);
				heads.add(it.next());
			}
		}
		while (!heads.isEmpty()) {
			int first = 0;
			for (int i = 1; i < heads.size(); i++) {
				if (heads.get(i).timeStamp < heads.get(first).timeStamp) {
					first = i;
				}
			}
			mergedList.add(heads.get(first));
			if (iterators.get(first).hasNext()) {
				heads.set(first, iterators.get(first).next());
			} else {
				heads.remove(first);
				iterators.remove(first);
			}
		}
		return mergedList;
	}

	/**
	 * @return The time stamp up to which messages have been released, where the next window starts
	 * (the current time while none has been released)
	 */
	public long getWindowStartTimeStamp() {
		return sequencerTime == Long.MIN_VALUE ? System.currentTimeMillis() : sequencerTime;
	}

	/**
	 * Take the messages all streams are done with, in time stamp order.
	 * @return Zero or more media IPC messages
	 */
	public List<MediaIpcMessage> getNext() {
		List<MediaIpcMessageProvider> providers = getProviders();
		if (providers.isEmpty()) {
			return new LinkedList<MediaIpcMessage>();
		}
		long minLast = Long.MAX_VALUE;
		long maxLast = Long.MIN_VALUE;
		for (MediaIpcMessageProvider provider : providers) {
			long last = provider.getLastTimeStamp();
			minLast = Math.min(minLast, last);
			maxLast = Math.max(maxLast, last);
		}
		long toTime = Math.min(maxLast - minDelay, Math.max(minLast, maxLast - maxDelay));
		if (toTime <= sequencerTime) {
			return new LinkedList<MediaIpcMessage>();
		}
		List<List<MediaIpcMessage>> msgLists = new ArrayList<List<MediaIpcMessage>>();
		for (MediaIpcMessageProvider provider : providers) {
			if (provider.hasIpcMessages()) {
				msgLists.add(provider.getIpcMessages(sequencerTime, toTime));
			}
		}
		sequencerTime = toTime;
		return merge(msgLists);
	}

	/**
	 * Take all messages the streams hold, in time stamp order (at a pause or the end of a session).
	 * @return Zero or more media IPC messages
	 */
	public List<MediaIpcMessage> getAll() {
		List<List<MediaIpcMessage>> msgLists = new ArrayList<List<MediaIpcMessage>>();
		for (MediaIpcMessageProvider provider : getProviders()) {
			if (provider.hasIpcMessages()) {
				msgLists.add(provider.getIpcMessages(sequencerTime));
			}
		}
		List<MediaIpcMessage> mergedList = merge(msgLists);
		for (MediaIpcMessage msg : mergedList) {
			sequencerTime = Math.max(sequencerTime, msg.timeStamp);
		}
		return mergedList;
	}
}
