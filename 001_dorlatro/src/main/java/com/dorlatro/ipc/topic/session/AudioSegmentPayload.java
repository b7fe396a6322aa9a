package com.dorlatro.ipc.topic.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payload of an AUDIO_SEGMENT media IPC message: audio samples of the stream.
 *
 */
public class AudioSegmentPayload {
	/**
	 * Duration of the samples in milliseconds.
	 */
	public long duration = 0;

	/**
	 * The encoded audio samples, in the format announced by the stream start.
	 */
	public byte[] samples = new byte[0];

	/**
	 * @return The byte array representation of this payload.
	 * @throws IOException Thrown if there was an error.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeLong(duration);
			int dataLen = (samples == null) ? 0 : samples.length;
			dos.writeInt(dataLen);
			if (dataLen > 0) {
				dos.write(samples);
			}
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
			int dataLen = dis.readInt();
			if (dataLen < 0 || dataLen > dis.available()) {
				throw new IOException("Expected " + dataLen + " but only " + dis.available() + " bytes available");
			}
			samples = new byte[dataLen];
			dis.readFully(samples);
		} finally {
			try { dis.close(); } catch (IOException e) { /* ignore */ }
		}
	}
}
