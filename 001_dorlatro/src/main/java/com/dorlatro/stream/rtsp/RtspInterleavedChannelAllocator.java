package com.dorlatro.stream.rtsp;

import java.util.Vector;

/**
 * Class for allocating channel ID numbers for interleaved RTSP data.
 *
 * This class creates a vector of reference records that can be allocated back to
 * calling threads. It keeps track of the allocated records in its vector using a
 * round-robin technique.
 */
public class RtspInterleavedChannelAllocator {
    /**
     * Default channel count, bounded by the single byte channel ID field of the interleave header
     */
    private static final int DEFAULT_CHANNEL_CNT = 255;

    /**
     * Number of channels that can be allocated
     */
    private int channelCnt;

    /**
     * The vector that holds the reference records and their status
     */
    private Vector<Boolean> channelStatus;

    /**
     * Current index into the status vector, allowing the vector to be traversed linearly from beginning to end
     */
    private int statusIdx;

    /**
     * Construct a new allocator with default channel count.
     */
    public RtspInterleavedChannelAllocator() {
	this(DEFAULT_CHANNEL_CNT);
    }

    /**
     * Construct a new allocator, allocating the provided channel count.
     *
     * @param channelCnt number of channels to generate
     */
    public RtspInterleavedChannelAllocator(int channelCnt) {
	super();
	if (channelCnt <= 0) {
	    throw new IllegalArgumentException("Channel count must be 1 or more");
	}

	// Record the channel count
	this.channelCnt = channelCnt;

	// Allocate a vector to hold allocation status records
	channelStatus = new Vector<Boolean>(channelCnt);
	for (int idx = 0; idx < channelCnt; idx++) {
	    // Only the shared Boolean.TRUE and Boolean.FALSE instances are ever stored. The identity
	    // comparisons in get() depend on this.
	    channelStatus.add(idx, Boolean.FALSE);
	}

	// Reset status index
	statusIdx = 0;
    }

    /**
     * Return the channel count allocated by this object
     *
     * @return the total channel count
     */
    public int getChannelCnt() {
	return channelCnt;
    }

    /**
     * Allocate and return an available channel ID.
     *
     * @return an available channel ID or -1 if all records are allocated
     */
    public synchronized int get() {
	int channelIdx = -1;

	// Look through each record, starting at current status index position
	int count = channelCnt;
	// At most channelCnt slots are probed, so a fully allocated pool returns -1 after one complete
	// pass.
	while (channelIdx < 0 && count > 0) {
	    // If the record is free, allocate it
	    if (channelStatus.get(statusIdx) == Boolean.FALSE) {
		// The search index moves past each allocated slot, so freed slots are reused last. For
		// example, with 3 channels, allocating 0 and then releasing it still makes the next get()
		// return 1.
		channelIdx = statusIdx;
		channelStatus.set(statusIdx, Boolean.TRUE);
	    }

	    // Advance status index, wrapping if last record reached
	    statusIdx++;
	    if (statusIdx >= channelCnt)
		statusIdx = 0;

	    // Decrement count
	    count--;
	}

	return channelIdx < 0 ? -1 : channelIdx;
    }

    /**
     * Allocate and return the specific channel ID. This method allocates the indexed
     * channel if it is available. If it is already allocated, it returns the next available channel.
     *
     * @param channelId channel ID to allocate
     *
     * @return provided channel ID, any available channel ID or -1 if all channels are allocated
     */
    public synchronized int get(int channelId) {
	// Make sure we have a valid channel which is available
	if (channelId >= 0 && channelId < channelCnt && channelStatus.get(channelId) == Boolean.FALSE) {
	    // Allocate it
	    channelStatus.set(channelId, Boolean.TRUE);
	    // A direct allocation leaves the round-robin index where it was.
	    return channelId;
	}

	// Just default to get()
	return get();
    }

    /**
     * Return the provided channel ID to the allocation pool. If the specified channel is
     * invalid, no action is taken.
     *
     * @param channelId Record to return to the allocation pool
     */
    public void put(int channelId) {
	// Out-of-range IDs are ignored, and releasing an already free channel changes nothing.
	if (channelId < 0 || channelId >= channelCnt)
	    return;

	channelStatus.set(channelId, Boolean.FALSE);
    }
}
