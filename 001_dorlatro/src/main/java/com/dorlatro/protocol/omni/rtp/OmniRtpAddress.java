/*
 * Parses a four-byte address: it keeps a copy of the raw bytes for building an Mpt1327Address and
 * decodes them big-endian into an unsigned long. A value of zero marks an application address.
 */
package com.dorlatro.protocol.omni.rtp;

import com.dorlatro.protocol.mpt.Mpt1327Address;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class OmniRtpAddress {
	private static final int PACKET_LEN = 4;
	
	private byte[] addressBytes;
	private long address;

	public OmniRtpAddress(byte[] rawBytes) throws OmniRtpException {
		if (rawBytes.length != PACKET_LEN) {
			throw new OmniRtpException("Not enough bytes in buffer - is it an Omnitronics RTP address?");
		}
		// The bytes are copied so that later changes to the caller's array do not alter what
		// getMpt1327Address builds from.
		addressBytes = Arrays.copyOf(rawBytes, rawBytes.length);
		
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset();
		
		// The bytes are combined big-endian, so 0x01 0x02 0x03 0x04 gives 0x01020304. Casting each
		// byte to long stops a top byte of 0xFF from turning the result negative.
		address = (((long)byteStream.read()) << 24) + 
				(((long)byteStream.read()) << 16) + 
				(((long)byteStream.read()) << 8) + 
				(((long)byteStream.read()));
	}

	public long getAddress() {
		return address;
	}
	
	public boolean isApplicationAddress() {
		return (address == 0);
	}
	
	public Mpt1327Address getMpt1327Address() {
		return new Mpt1327Address(addressBytes);
	}
}
