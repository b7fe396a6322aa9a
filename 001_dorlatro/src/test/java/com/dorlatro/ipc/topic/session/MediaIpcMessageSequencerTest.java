package com.dorlatro.ipc.topic.session;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * C6: the media messages of a session's streams go out on the session topic in time stamp order.
 */
public class MediaIpcMessageSequencerTest {

	// a stream holding messages until they are taken
	private static class Stream implements MediaIpcMessageProvider {
		LinkedList<MediaIpcMessage> held = new LinkedList<MediaIpcMessage>();
		long streamTime;

		Stream(int streamNo, long... timeStamps) {
			for (long ts : timeStamps) {
				MediaIpcMessage msg = new MediaIpcMessage();
				msg.streamNumber = streamNo;
				msg.timeStamp = ts;
				held.add(msg);
				streamTime = ts;
			}
		}
		public long getFirstTimeStamp() { return held.isEmpty() ? streamTime : held.peek().timeStamp; }
		public long getLastTimeStamp() { return streamTime; }
		public boolean hasIpcMessages() { return !held.isEmpty(); }
		public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp) { return getIpcMessages(fromTimeStamp, Long.MAX_VALUE); }
		public List<MediaIpcMessage> getIpcMessages(long fromTimeStamp, long toTimeStamp) {
			List<MediaIpcMessage> taken = new ArrayList<MediaIpcMessage>();
			for (Iterator<MediaIpcMessage> it = held.iterator(); it.hasNext();) {
				MediaIpcMessage msg = it.next();
				if (msg.timeStamp < toTimeStamp) {
					taken.add(msg);
					it.remove();
				}
			}
			return taken;
		}
	}

	private static String order(List<MediaIpcMessage> msgs) {
		StringBuilder sb = new StringBuilder();
		for (MediaIpcMessage msg : msgs) {
			sb.append(msg.streamNumber).append('@').append(msg.timeStamp).append(' ');
		}
		return sb.toString().trim();
	}

	// C6: streams are merged by time; a stalled stream is waited for no longer than the maximum delay
	@Test
	public void mergesStreamsAndSkipsStalledStream() {
		Vector<MediaIpcMessageProvider> streams = new Vector<MediaIpcMessageProvider>();
		streams.add(new Stream(1, 100, 200, 300, 400, 500, 600, 1000));
		streams.add(new Stream(2, 150, 250));
		MediaIpcMessageSequencer sequencer = new MediaIpcMessageSequencer(streams, 100, 500);
		assertEquals("1@100 2@150 1@200 2@250 1@300 1@400", order(sequencer.getNext()));
		assertEquals("", order(sequencer.getNext()));
		assertEquals("1@500 1@600 1@1000", order(sequencer.getAll()));
	}
}
