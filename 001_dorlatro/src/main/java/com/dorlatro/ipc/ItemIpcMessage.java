package com.dorlatro.ipc;

import com.dorlatro.util.DateUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * An Ipc message carrying one item (an audit event, session metadata, a resource state)
 * with the ID of what it belongs to and a time stamp.
 * <p>
 * The byte form is the ID (UTF), the time stamp, the payload length and the payload.
 *
 */
public abstract class ItemIpcMessage implements IpcMessage {

	/**
	 * The time stamp of the message.
	 */
	public long timeStamp = 0;

	/**
	 * The data for this message: the item.
	 */
	public byte[] messagePayload = null;

	private final String kind;

	/**
	 * @param kind the kind of item, first in the message's string form
	 */
	protected ItemIpcMessage(String kind) {
		this.kind = kind;
	}

	/**
	 * @return the ID of what the item belongs to, first in the byte form
	 */
	protected abstract String getItemId();

	protected abstract void setItemId(String itemId);

    /**
     * Returns the byte array representation of this message.
     *
     * @return The byte array representation of this message.
     *
     * @throws IOException Thrown if there was an error.
     */
	@Override
	public byte[] toByteArray()
			throws IOException {

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);

		try {
			dos.writeUTF(getItemId());
			dos.writeLong(timeStamp);
			int dataLen = (null == messagePayload ? 0 : messagePayload.length);
			dos.writeInt(dataLen);
			if ( dataLen > 0 ) {
				dos.write(messagePayload);
			}
		} finally {
			try {
				dos.close();
			} catch (final IOException e) {
				// Ignore
			}
		}

		return baos.toByteArray();
	}

    /**
     * Initializes this message from its byte array representation.
     *
     * @param data The byte array representation of this message.
     *
     * @throws IOException Thrown if there was an error.
     */
	@Override
	public void fromByteArray( byte[] data )
			throws IOException {

		if ( null == data || data.length <= 0 ) {
			return;
		}

		final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));

		try {
			setItemId(dis.readUTF());
			timeStamp = dis.readLong();
			messagePayload = null;
			int dataLen = dis.readInt();
			if ( dataLen < 0 || dataLen > dis.available() ) {
				throw new IOException("Expected " + dataLen + " but only " + dis.available() + " payload bytes available");
			}
			if ( dataLen > 0 ) {
				messagePayload = new byte[dataLen];
				dis.readFully(messagePayload);
			}
		} finally {
			try {
				dis.close();
			} catch (final IOException e) {
				// Ignore
			}
		}
	}

    /**
     * Convenience method for viewing the message.
     *
     * @return The String representation of this message.
     */
	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append(kind + " " + getItemId() + "\n");
		sb.append("TIME: " + DateUtility.getSdfISO8601().format(new Date(timeStamp)));
		if ( null != messagePayload ) {
			sb.append("\nDATA [" + messagePayload.length + "]:\n" + new String(messagePayload, StandardCharsets.UTF_8));
		}

		return sb.toString();
	}
}
