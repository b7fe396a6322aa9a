package com.talnetix.dom.telephony;

import com.talnetix.base.audio.MediaFormat;

/**
 * Receives the call events of the recorder's channels: call start, call type,
 * CLI, streams, media, DTMF and call end.
 *
 */
public interface CallEventListener {

	/**
	 * A call started on a channel.
	 */
	void handleNewCall(long time, int channelId);

	/**
	 * The type of the call on a channel: 1001 emergency, 1002 broadcast, 1003 multicast.
	 */
	void handleCallType(long time, int channelId, short callType);

	/**
	 * The calling and called parties of the call on a channel, raw and mapped.
	 * callType: 1 external, 2 internal recipient, 3 internal originator, 4 internal both.
	 */
	void handleCLI(long time, int channelId, String rawFromCli, String rawToCli,
			String mapFromCli, String mapToCli, int callType);

	/**
	 * A stream of the call on a channel started.
	 */
	void handleNewStream(long time, int channelId, int streamId, MediaFormat format);

	/**
	 * The media format of a stream changed.
	 */
	void handleNewMediaFormat(int channelId, int streamId, MediaFormat format);

	/**
	 * A frame of media of a stream; bufferContent 1 for audio samples.
	 */
	void handleMedia(long time, int channelId, int streamId, byte[] mediaBuffer, int bufferContent);

	/**
	 * DTMF digits seen on a channel.
	 */
	void handleDTMF(long time, int channelId, String digits);

	/**
	 * A stream of the call on a channel ended.
	 */
	void handleTerminateStream(long time, int channelId, int streamId);

	/**
	 * The call on a channel ended.
	 */
	void handleCallComplete(long time, int channelId);
}
