package com.dorlatro.ipc.topic.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payload of an AUDIO_GAP media IPC message: silence added to the audio stream.
 *
 */
public class AudioGapPayload {
	/**
	 * Duration of the gap in milliseconds.
	 */
	public long duration = 0;

	/**
	 * @return The byte array representation of this payload.
	 * @throws IOException Thrown if there was an error.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(duration);
		} finally {
			try { dos.close(); } catch (IOException e) { /* ignore */ }
		}
		return baos.toByteArray();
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
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
		try {
			duration = dis.readLong();
		} finally {
			try { dis.close(); } catch (IOException e) { /* ignore */ }
		}
	}
}
