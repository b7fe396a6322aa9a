package com.dorlatro.ipc.topic.session;

import com.dorlatro.debug.HexDumpUtility;
import com.dorlatro.ipc.IpcMessage;
import com.dorlatro.ipc.IpcPayloadDataFormat;
import com.dorlatro.util.DateUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

/**
 * Specific implementation of an Ipc message containing media data.
 * <p>
 * The payloadFormat field determines how to interpret the actual data in the payload.
 *
 */
public class MediaIpcMessage implements IpcMessage {

	/**
	 * The type of this message.
	 */
	public MediaIpcMessageType messageType = MediaIpcMessageType.AUDIO_STREAM_START;

	/**
	 * The sequence number of this message with respect to the current session.
	 */
	public long sequenceNumber = 0;

	/**
	 * The session ID associated with this message.
	 */
	public String sessionId = "";

	/**
	 * The stream number of this message.
	 */
	public int streamNumber = 0;

	/**
	 * The time stamp of the message.
	 */
	public long timeStamp = 0;

	/**
	 * The format of the data in messagePayload.
	 */
	public IpcPayloadDataFormat payloadFormat = IpcPayloadDataFormat.RAW;

	/**
	 * The data for this message.
	 */
	public byte[] messagePayload = null;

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
			// Fields are written in this exact order and fromByteArray reads them back in the same
			// order, so any change must be made in both. Only the low 8 bits of the type and
			// payload format are kept.
			dos.write(messageType.value() & 0xFF);
			dos.writeLong(sequenceNumber);
			// writeUTF puts a 2-byte length before the modified UTF-8 bytes, so a session ID over
			// 65535 encoded bytes throws. Header size is 28 bytes plus the session ID bytes, e.g.
			// "abc" gives 31 bytes before the payload.
			dos.writeUTF(sessionId);
			dos.writeInt(streamNumber);
			dos.writeLong(timeStamp);
			dos.write(payloadFormat.value() & 0xFF);
			// A null payload goes out as length 0 with no bytes after it.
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

		// Closing the wrapper has no effect on the byte buffer, so its contents are still readable
		// here.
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

		// Null or empty input leaves every field at its current value instead of throwing.
		if ( null == data || data.length <= 0 ) {
			return;
		}

		final ByteArrayInputStream bais = new ByteArrayInputStream(data);
		final DataInputStream dis = new DataInputStream(bais);

		try {
			// At end of input read() returns -1, which the mask turns into 255 rather than an
			// error.
			messageType = MediaIpcMessageType.valueOf(dis.read() & 0xFF);
			sequenceNumber = dis.readLong();
			sessionId = dis.readUTF();
			streamNumber = dis.readInt();
			timeStamp = dis.readLong();
			payloadFormat = IpcPayloadDataFormat.valueOf(dis.read() & 0xFF);
			// A zero or negative length reads no payload and leaves messagePayload as it was
			// before the call.
			int dataLen = dis.readInt();
			if ( dataLen > 0 ) {
				// For an in-memory stream this is the exact number of bytes left, so a truncated
				// buffer is rejected before the array is allocated.
				int dataAvailable = dis.available();
				if ( dataLen > dataAvailable ) {
					String errorStr = "Expected " + dataLen + " but only " + dataAvailable + " payload bytes available";
					throw new IOException(errorStr);
				}
				messagePayload = new byte[dataLen];
				if ( dataLen > 0 ) {
					int dataRead = dis.read(messagePayload);
					if ( dataRead != dataLen ) {
						String errorStr = "Expected " + dataLen + " but read " + dataRead + " payload bytes";
						throw new IOException(errorStr);
					}
				}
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

		sb.append("MEDIA " + messageType.toString() + " " + sessionId + "\n");
		sb.append("SEQ NO: " + sequenceNumber + "\n");
		sb.append("STREAM: " + streamNumber + "\n");
		// timeStamp is treated as milliseconds since the epoch.
		sb.append("TIME: " + DateUtility.getSdfISO8601().format(new Date(timeStamp)) + "\n");

		// The payload is decoded by message type for display only. A decode failure is appended as
		// ERROR text instead of being thrown.
		if ( null != messagePayload ) {
			sb.append("DATA FORMAT: " + payloadFormat.toString() + "\n");

			switch( messageType ) {
			case AUDIO_STREAM_START:
			{
				final AudioStreamStartPayload payload = new AudioStreamStartPayload();
				try {
					payload.fromByteArray(messagePayload);
				} catch (final IOException e) {
					sb.append("ERROR: " + e.getMessage());
					break;
				}
				sb.append("CODEC: " + payload.mediaFormat.codecType.toString() + "\n");
				sb.append("SAMPLE RATE: " + payload.mediaFormat.sampleRate + "\n");
				sb.append("BITS PER SAMPLE: " + payload.mediaFormat.bitsPerSample + "\n");
				sb.append("BIT RATE: " + payload.mediaFormat.bitRate + "\n");
				sb.append("CHANNELS: " + payload.mediaFormat.noOfChannels + "\n");
				sb.append("FRAME RATE: " + payload.mediaFormat.frameRate + "\n");
				sb.append("BYTES PER FRAME: " + payload.mediaFormat.bytesPerFrame + "\n");
				sb.append("BIG ENDIAN: " + payload.mediaFormat.isBigEndian);
				if ( null != payload.mediaFormat.customProperties ) {
					sb.append("\nCUSTOM [" + payload.mediaFormat.customProperties.length + "]:\n" + HexDumpUtility.format(payload.mediaFormat.customProperties,0));
				}
				break;
			}
			case AUDIO_SEGMENT:
			{
				final AudioSegmentPayload payload = new AudioSegmentPayload();
				try {
					payload.fromByteArray(messagePayload);
				} catch (final IOException e) {
					sb.append("ERROR: " + e.getMessage());
					break;
				}
				sb.append("DURATION: " + payload.duration + "\n");
				sb.append("SAMPLES [" + payload.samples.length + "]:\n" + HexDumpUtility.format(payload.samples,0));
				break;
			}
			case AUDIO_GAP:
			{
				final AudioGapPayload payload = new AudioGapPayload();
				try {
					payload.fromByteArray(messagePayload);
				} catch (final IOException e) {
					sb.append("ERROR: " + e.getMessage());
					break;
				}
				sb.append("DURATION: " + payload.duration);
				break;
			}
			case DATA_STREAM_START:
			{
				final DataStreamStartPayload payload = new DataStreamStartPayload();
				try {
					payload.fromByteArray(messagePayload);
				} catch (final IOException e) {
					sb.append("ERROR: " + e.getMessage());
					break;
				}
				sb.append("CODEC: " + payload.mediaFormat.codecType.toString());
				if ( null != payload.mediaFormat.customProperties ) {
					sb.append("\nCUSTOM [" + payload.mediaFormat.customProperties.length + "]:\n" + HexDumpUtility.format(payload.mediaFormat.customProperties,0));
				}
				break;
			}
			case DATA_EVENT:
			{
				final DataEventPayload payload = new DataEventPayload();
				try {
					payload.fromByteArray(messagePayload);
				} catch (final IOException e) {
					sb.append("ERROR: " + e.getMessage());
					break;
				}
				sb.append("DATA [" + payload.eventData.length + "]:\n" + HexDumpUtility.format(payload.eventData,0));
				break;
			}
            // Other message types print only the header lines and the data format.
            default:
				break;

			}
		}

		return sb.toString();
	}
}
