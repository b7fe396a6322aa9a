package com.dorlatro.ipc.topic.session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Payload of a DATA_EVENT media IPC message: one event of a data stream (e.g. DTMF digits, an NMEA sentence).
 *
 */
public class DataEventPayload {
	/**
	 * The event data, in the format announced by the stream start.
	 */
	public byte[] eventData = new byte[0];

	/**
	 * @return The byte array representation of this payload.
	 * @throws IOException Thrown if there was an error.
	 */
	public byte[] toByteArray() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			int dataLen = (eventData == null) ? 0 : eventData.length;
			dos.writeInt(dataLen);
			if (dataLen > 0) {
				dos.write(eventData);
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
			int dataLen = dis.readInt();
			if (dataLen < 0 || dataLen > dis.available()) {
				throw new IOException("Expected " + dataLen + " but only " + dis.available() + " bytes available");
			}
			eventData = new byte[dataLen];
			dis.readFully(eventData);
		} finally {
			try { dis.close(); } catch (IOException e) { /* ignore */ }
		}
	}
}
