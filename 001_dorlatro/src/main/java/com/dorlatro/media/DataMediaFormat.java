package com.dorlatro.media;

import com.dorlatro.debug.HexDumpUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * DataMediaFormat class; used to manage in-memory and persistent representations of
 * data stream formats.
 *
 */
public class DataMediaFormat {
	public DataCodecType codecType;
	public byte[] customProperties;
	
	/**
	 * Default constructor for a new DataMediaFormat
	 */
	public DataMediaFormat() {
		this.codecType = DataCodecType.UNKNOWN;
		this.customProperties = null;
	}
	
	/**
	 * Utility method for comparing one data stream format with another
	 * 
	 * @param other  The object to compare to this
	 * 
	 * @return True if the two data stream formats are identical
	 */
	public boolean isSameAs(DataMediaFormat other) {
		// check the codec type
		if (this.codecType != other.codecType)
			return false;
		
		// check the custom properties
		if (!Arrays.equals(this.customProperties, other.customProperties))
			return false;
		
		// got this far --> equal
		return true;
	}
	
	/**
	 * Accessor for serializing the media format into a byte array
	 * 
	 * @return byte[] array containing serialized media format
	 */
	public byte[] toByteArray() throws IOException {
		
		// create the output byte stream and object stream
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Layout: a 1-byte codec value, a 4-byte property length, then the properties. This
		// matches the format part of DataMediaEvent's layout after its timestamp, so the two must
		// change together.
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			// write the fields to the byte stream
			dos.write(this.codecType.value() & 0x00ff);
			// Null and empty are both written as length 0 and read back as null. So an empty array
			// does not round-trip, and isSameAs() then reports the original and the copy as
			// different.
			int dataLen = this.customProperties == null ? 0 : this.customProperties.length;
			dos.writeInt(dataLen);
			if (dataLen > 0)
				dos.write(this.customProperties);
		} finally {
			// Closing a stream backed by ByteArrayOutputStream leaves its contents readable.
			try { dos.close(); } catch (IOException ex) { }
		}
		
		return baos.toByteArray();
	}
	
	/**
	 * Mutator for deserializing  the media format from a byte array
	 * 
	 * @param  data  byte[] containing serialized media format
	 */
	public void fromByteArray(byte[] data) throws IOException {
		
		// test for missing data
		if (data == null || data.length <= 0)
			return;
		
		// create the input byte stream and object stream
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// Null or empty input has already returned, leaving the codec and properties unchanged.
		DataInputStream dis = new DataInputStream(bais);
		try {
			// read the fields from the byte stream
			this.codecType = DataCodecType.valueOf(dis.read() & 0x00ff);
			// Reset first, so a zero length gives null rather than an earlier value.
			this.customProperties = null;
			int dataLen = dis.readInt();
			if (dataLen > 0) {
				// A declared length larger than the remaining input throws before allocation.
				if (dataLen > dis.available())
					throw new IOException("Expected " + dataLen + " but only " + dis.available() + " custom property bytes available");
				this.customProperties = new byte[dataLen];
				int dataRead = dis.read(this.customProperties);
				if (dataRead != dataLen)
					throw new IOException("Expected " + dataLen + " but read " + dataRead + " custom property bytes");
			}
		} finally {
			try { dis.close(); } catch (IOException ex) { }
		}
	}
	
	/**
	 * Utility method for converting the data stream format into a string
	 * 
	 * @return  String representation of the data stream format
	 */
	@Override
	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("Data Media Format {");
		sb.append("codecType = " + this.codecType);
		// Properties are only dumped when present; a null array prints just the codec type.
		if (this.customProperties != null)
			sb.append(", customProperties [" + this.customProperties.length + "]:\n" + HexDumpUtility.format(this.customProperties, 0));
		sb.append("}");
		
		return sb.toString();
	}
	
}
