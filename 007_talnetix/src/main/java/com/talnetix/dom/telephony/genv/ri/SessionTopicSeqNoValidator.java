package com.talnetix.dom.telephony.genv.ri;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Checks the sequence numbers of the messages received on the session topic:
 * session messages are numbered per session, media messages per stream of a
 * session, each sequence counting up by one (see SessionTopicSeqNoGenerator).
 *
 */
public class SessionTopicSeqNoValidator {

	private Map<String, Long> lastSeqNoMap = new HashMap<String, Long>();

	private static String getKey(String sessionId, int streamId) {
		return sessionId + "\u0000" + streamId;
	}

	private synchronized long getLast(String key) {
		Long seqNo = lastSeqNoMap.get(key);
		return (seqNo == null) ? -1 : seqNo;
	}

	/**
	 * Start (or restart) checking a session's messages.
	 */
	public synchronized void startSequence(String sessionId) {
		lastSeqNoMap.remove(sessionId);
	}

	/**
	 * Stop checking a session's messages and those of its streams.
	 */
	public synchronized void endSequence(String sessionId) {
		String streamPrefix = sessionId + "\u0000";
		for (Iterator<String> itr = lastSeqNoMap.keySet().iterator(); itr.hasNext();) {
			String key = itr.next();
			if (key.equals(sessionId) || key.startsWith(streamPrefix)) {
				itr.remove();
			}
		}
	}

	public synchronized void setLastSeqNo(String sessionId, long seqNo) {
		lastSeqNoMap.put(sessionId, seqNo);
	}

	public synchronized void setLastSeqNo(String sessionId, int streamId, long seqNo) {
		lastSeqNoMap.put(getKey(sessionId, streamId), seqNo);
	}

	/**
	 * @return true if seqNo follows the last session message's
	 */
	public boolean isNextSeqNo(String sessionId, long seqNo) {
		return getSeqNoGap(sessionId, seqNo) == 1;
	}

	public boolean isNextSeqNo(String sessionId, int streamId, long seqNo) {
		return getSeqNoGap(sessionId, streamId, seqNo) == 1;
	}

	/**
	 * @return seqNo less the last one: 1 next, above 1 early (messages lost), below 1 stale or duplicate
	 */
	public long getSeqNoGap(String sessionId, long seqNo) {
		return seqNo - getLast(sessionId);
	}

	public long getSeqNoGap(String sessionId, int streamId, long seqNo) {
		return seqNo - getLast(getKey(sessionId, streamId));
	}
}
