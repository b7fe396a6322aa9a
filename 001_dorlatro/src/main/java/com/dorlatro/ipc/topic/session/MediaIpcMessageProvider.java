package com.dorlatro.ipc.topic.session;

import java.util.List;

/**
 * A media stream holding the media IPC messages it produced until a
 * {@link MediaIpcMessageSequencer} takes them, in time stamp order.
 *
 */
public interface MediaIpcMessageProvider {

	/**
	 * @return Time stamp of the first message held, or the stream time if none are held.
	 */
	long getFirstTimeStamp();

	/**
	 * @return The stream time: no later message will have an earlier time stamp.
	 */
	long getLastTimeStamp();

	/**
	 * Take the messages with time stamps from one time up to (not including) another.
	 * Held messages older than fromTimeStamp are dropped or moved up to it.
	 *
	 * @param fromTimeStamp	Time stamp of the earliest message to take
	 * @param toTimeStamp	Time stamp the messages taken must be earlier than
	 * @return				The messages taken, in order
	 */
	List<MediaIpcMessage> getIpcMessages(long fromTimeStamp, long toTimeStamp);

	/**
	 * Take all messages with time stamps from one time on.
	 * Held messages older than fromTimeStamp are dropped or moved up to it.
	 *
	 * @param fromTimeStamp	Time stamp of the earliest message to take
	 * @return				The messages taken, in order
	 */
	List<MediaIpcMessage> getIpcMessages(long fromTimeStamp);

	/**
	 * @return <code>true</code> if messages are held
	 */
	boolean hasIpcMessages();
}
