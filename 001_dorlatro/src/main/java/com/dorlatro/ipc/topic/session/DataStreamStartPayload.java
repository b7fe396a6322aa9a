package com.dorlatro.ipc.topic.session;

import com.dorlatro.media.DataMediaFormat;

import java.io.IOException;

/**
 * Payload of a DATA_STREAM_START media IPC message: the format of the data stream.
 *
 */
public class DataStreamStartPayload {

	/**
	 * The data format of the stream.
	 */
	public DataMediaFormat mediaFormat = new DataMediaFormat();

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
		DataMediaFormat mf = new DataMediaFormat();
		mf.fromByteArray(data);
		mediaFormat = mf;
	}
}
