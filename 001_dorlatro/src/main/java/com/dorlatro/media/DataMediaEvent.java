package com.dorlatro.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DataMediaEvent class; used to manage in-memory and persistent representations of
 * data events.
 *
 */
public class DataMediaEvent {
	public long timeStamp;
	public DataMediaFormat dataFormat;
	public byte[] eventData;
	
	/**
	 * Default constructor for a new DataMediaEvent
	 */
	public DataMediaEvent() {
		timeStamp = 0L;
		dataFormat = new DataMediaFormat();
		eventData = null;
	}
	
	/**
	 * Accessor for serializing the event into a byte array
	 * 
	 * @return byte[] array containing serialized data event
	 */
	public byte[] toByteArray() throws IOException {
		
		// create the output byte stream and object stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Layout: an 8-byte timestamp, a 1-byte codec value, a 4-byte property length, the
		// properties, a 4-byte data length, then the data. Everything is big-endian. A null array
		// and an empty array are both written as length 0.
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// write the fields to the byte stream
			dos.writeLong(this.timeStamp);
			// Only the low 8 bits of the codec value are written, so codec values must fit in one
			// byte to round-trip. dataFormat must be non-null here.
			dos.write(this.dataFormat.codecType.value() & 0x00ff);
			int dataLen = this.dataFormat.customProperties == null ? 0 : this.dataFormat.customProperties.length;
			dos.writeInt(dataLen);
			if (dataLen > 0)
				dos.write(this.dataFormat.customProperties);
			dataLen = this.eventData == null ? 0 : this.eventData.length;
			dos.writeInt(dataLen);
			if (dataLen > 0)
				dos.write(this.eventData);
		} finally {
			// Closing a stream backed by ByteArrayOutputStream leaves its contents readable, so
			// toByteArray() still works after the close.
			try { dos.close(); } catch (IOException ex) { }
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Mutator for deserializing  the event from a byte array
	 * 
	 * @param  data  byte[] containing serialized data event
	 */
	public void fromByteArray(byte[] data) throws IOException {
		
		// test for missing data
		if (data == null || data.length <= 0)
			return;
		
		// create the input byte stream and object stream
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// Null or empty input has already returned, leaving every field unchanged.
		DataInputStream dis = new DataInputStream(bais);
		try {
			// read the fields from the byte stream
			this.timeStamp = dis.readLong();
			this.dataFormat.codecType = DataCodecType.valueOf(dis.read() & 0x00ff);
			// Reset first, so a zero length reads back as null rather than keeping an earlier
			// value.
			this.dataFormat.customProperties = null;
			int dataLen = dis.readInt();
			if (dataLen > 0) {
				// A declared length larger than the remaining input throws before any array is
				// allocated.
				if (dataLen > dis.available())
					throw new IOException("Expected " + dataLen + " but only " + dis.available() + " custom property bytes available");
				this.dataFormat.customProperties = new byte[dataLen];
				int dataRead = dis.read(this.dataFormat.customProperties);
				if (dataRead != dataLen)
					throw new IOException("Expected " + dataLen + " but read " + dataRead + " custom property bytes");
			}
			dataLen = dis.readInt();
			if (dataLen > 0) {
				// As with the properties, an oversized data length is rejected before allocation.
				if (dataLen > dis.available())
					throw new IOException("Expected " + dataLen + " but only " + dis.available() + " data bytes available");
				this.eventData = new byte[dataLen];
				if (dataLen > 0) {
					int dataRead = dis.read(this.eventData);
					if (dataRead != dataLen)
						throw new IOException("Expected " + dataLen + " but read " + dataRead + " data bytes");
				}
			}
		} finally {
			try { dis.close(); } catch (IOException ex) { }
		}
	}
	
	
}
