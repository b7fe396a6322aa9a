package com.dorlatro.ipc.topic.session;

import java.util.HashMap;
import java.util.Map;

/**
 * Sequence numbers of the messages sent on the session topic.
 * Session messages are numbered per session, media messages per stream of a session; each
 * sequence counts up by one from 0, so a receiver can tell lost, stale or early messages apart.
 *
 */
public class SessionTopicSeqNoGenerator {

	private Map<String, Long> seqNoMap = new HashMap<String, Long>();

	private static String getKey(String sessionId, int streamId) {
		return sessionId + "\u0000" + streamId;
	}

	private synchronized long next(String key) {
		Long seqNo = seqNoMap.get(key);
		long nextSeqNo = (seqNo == null) ? 0 : seqNo + 1;
		seqNoMap.put(key, nextSeqNo);
		return nextSeqNo;
	}

	/**
	 * Start (or restart) the sequence of a session's messages.
	 * @param sessionId	Session ID
	 */
	public synchronized void startSequence(String sessionId) {
		seqNoMap.remove(sessionId);
	}

	/**
	 * Start (or restart) the sequence of the messages of a session's stream.
	 * @param sessionId	Session ID
	 * @param streamId	Stream number
	 */
	public synchronized void startSequence(String sessionId, int streamId) {
		seqNoMap.remove(getKey(sessionId, streamId));
	}

	/**
	 * @param sessionId	Session ID
	 * @return			Sequence number of the next session message
	 */
	public long getNextSeqNo(String sessionId) {
		return next(sessionId);
	}

	/**
	 * @param sessionId	Session ID
	 * @param streamId	Stream number
	 * @return			Sequence number of the next message of the session's stream
	 */
	public long getNextSeqNo(String sessionId, int streamId) {
		return next(getKey(sessionId, streamId));
	}

	/**
	 * End the sequence of a session's messages.
	 * @param sessionId	Session ID
	 */
	public synchronized void endSequence(String sessionId) {
		seqNoMap.remove(sessionId);
	}

	/**
	 * End the sequence of the messages of a session's stream.
	 * @param sessionId	Session ID
	 * @param streamId	Stream number
	 */
	public synchronized void endSequence(String sessionId, int streamId) {
		seqNoMap.remove(getKey(sessionId, streamId));
	}
}
