package com.dorlatro.protocol.rtp;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the packets of an RFC 4733 named event stream into completed events.
 * All packets of one event carry the same RTP timestamp; an event is
 * complete at its first end packet, and its repeated end packets (and any
 * late packets of it) are dropped. An event whose end packets were all lost
 * is completed when the next event begins.
 * <p>
 * Each completion raises the event sequence number; the events completed by
 * that packet are then in {@link #getLastEventList()}.
 */
public class RtpNamedEventDetector {

	private int eventSeqNo;
	private List<RtpNamedEvent> lastEventList;
	private RtpNamedEvent currentEvent;
	private boolean currentEnded;

	public RtpNamedEventDetector() {
		eventSeqNo = 0;
		lastEventList = new ArrayList<RtpNamedEvent>();
		currentEvent = null;
		currentEnded = false;
	}

	/**
	 * @return the number of completions so far
	 */
	public int getEventSeqNo() {
		return eventSeqNo;
	}

	/**
	 * @return the events completed at the last completion
	 */
	public List<RtpNamedEvent> getLastEventList() {
		return lastEventList;
	}

	/**
	 * Process one packet of the named event payload type.
	 * 
	 * @param rtpPacket RTP packet
	 * @throws RtpException The payload is not a named event
	 */
	public void processEvent(RtpPacket rtpPacket) throws RtpException {
		RtpNamedEvent event = new RtpNamedEvent(rtpPacket);
		List<RtpNamedEvent> completed = new ArrayList<RtpNamedEvent>(2);

		if ((currentEvent == null) || (currentEvent.getTimeStamp() != event.getTimeStamp())) {
			if ((currentEvent != null) && !currentEnded) {
				completed.add(currentEvent);
			}
			currentEnded = false;
		}
		else if (currentEnded) {
			return;
		}
		currentEvent = event;

		if (event.isEnd()) {
			currentEnded = true;
			completed.add(event);
		}

		if (!completed.isEmpty()) {
			lastEventList = completed;
			eventSeqNo++;
		}
	}
}
