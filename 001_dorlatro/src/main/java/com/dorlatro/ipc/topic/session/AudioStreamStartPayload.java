package com.dorlatro.ipc.topic.session;

import com.dorlatro.media.AudioMediaFormat;

import java.io.IOException;

/**
 * Payload of a AUDIO_STREAM_START media IPC message: the format of the audio stream.
 *
 */
public class AudioStreamStartPayload {

	/**
	 * The audio format of the stream.
	 */
	public AudioMediaFormat mediaFormat = new AudioMediaFormat();

	/**
	 * @return The byte array representation of this payload.
	 * @throws IOException Thrown if there was an error.
	 */
	public byte[] toByteArray() throws IOException {
		return mediaFormat.toByteArray();
	}

	/**
	 * Initializes this payload from its byte array representation.
	 * @param data The byte array representation of this payload.
	 * @throws IOException Thrown if there was an error.
	 */
	public void fromByteArray(byte[] data) throws IOException {
		if (data == null || data.length <= 0) {
			return;
		}
		AudioMediaFormat mf = new AudioMediaFormat();
		mf.fromByteArray(data);
		mediaFormat = mf;
	}
}
