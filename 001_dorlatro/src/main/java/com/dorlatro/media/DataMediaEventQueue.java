package com.dorlatro.media;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class for maintaining a queue of time-stamped data events; each event can be of any size.  Data events
 * can be retrieved on demand from the head of the queue.
 */
public class DataMediaEventQueue {
	
	/**
	 * Method for checking the count of events in the queue.  If the queue contains more data than the
	 * maximum allowed events, old events are removed from the head of the queue.
	 */
	private void checkCount() {
		// we can't check if not currently maintained
		if (this.maxEvents <= 0)
			return;
		
		// ensure the queue does not exceed maxEvents items
		while (this.dataEventQueue.size() > this.maxEvents) {
			// The oldest events are dropped first. The size check keeps poll() from running on an
			// empty queue.
			this.dataEventQueue.poll();
		}
	}
	
	/**
	 * Class instance initializer.
	 * 
	 * @param dataMediaFormat  Data format for this event queue
	 */
	public DataMediaEventQueue(DataMediaFormat dataMediaFormat) {
		this.dataMediaFormat = dataMediaFormat;
		this.dataEventQueue = new ConcurrentLinkedQueue<DataMediaEvent>();
		// Zero or any negative limit leaves the queue unbounded.
		this.maxEvents = 0L;
	}
	
	/**
	 * Public method to return the stream format
	 * 
	 * @return  DataMediaFormat object defining the format of the data stream
	 */
	public DataMediaFormat getDataMediaFormat() {
		return this.dataMediaFormat;
	}
	
	/**
	 * Public method to return the maximum events maintained by the queue
	 * 
	 * @return  Maximum events maintained by the queue; zero to enable all available events
	 */
	public long getMaxEvents() {
		return this.maxEvents;
	}
	
	/**
	 * Public method for setting the maximum events maintained by the queue
	 * 
	 * @param maxEvents  Events to be maintained by the queue; zero to enable all available data
	 */
	public void setMaxEvents(long maxEvents) {
		this.maxEvents = maxEvents;
		// A lower limit trims the queue now, not on the next add().
		this.checkCount();
	}
	
	/**
	 * Public method for adding an event to the queue.  If the queue is full, the head of the
	 * queue is discarded.
	 * 
	 * @param event  Data event to append to the queue
	 */
	public void add(DataMediaEvent event) {
		// The event is appended first and then trimmed, so the queue can briefly hold one event
		// over the limit. ConcurrentLinkedQueue rejects a null event with a NullPointerException.
		this.dataEventQueue.add(event);
		this.checkCount();
	}
	
	/**
	 * Public method for retrieving events from the head of the queue
	 * 
	 * @return  Data event removed from the head of the queue
	 */
	public DataMediaEvent get() {
		// Returns null when the queue is empty.
		return this.dataEventQueue.poll();
	}
	
	/**
	 * Public method for determining how many events are available from the head of the queue
	 * 
	 * @return  Number of data event available for reading
	 */
	public int available() {
		// ConcurrentLinkedQueue.size() walks the whole queue and may be inexact while other
		// threads are changing it.
		return this.dataEventQueue.size();
	}
	
	/**
	 * Clears all data from the queue
	 */
	public void clear() {
		this.dataEventQueue.clear();
	}
	
	
	
	
	//===================================================
	// class property definitions
	//---------------------------------------------------
	
	/**
	 * Stream format
	 */
	private DataMediaFormat dataMediaFormat;
	
	/**
	 * Queue of data events
	 */
	private Queue<DataMediaEvent> dataEventQueue;
	
	/**
	 * Maximum events to be maintained by the queue; zero to enable all available events
	 */
	private long maxEvents;
	
}
