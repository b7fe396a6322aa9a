/*
 * Wraps exactly three bytes as a 24-bit big-endian unsigned address. It keeps a private copy of
 * the bytes so they can be re-emitted as a four-byte MPT-1327 address whose high byte is zero.
 */
package com.dorlatro.protocol.hdap.rtp;

import com.dorlatro.protocol.mpt.Mpt1327Address;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class HdapRtpAddress {
	private static final int PACKET_LEN = 3;
	
	private long address;
	private byte[] addressBytes;
	
	public HdapRtpAddress(byte[] rawBytes) throws HdapRtpException {
		// Any length other than three is rejected, longer buffers included.
		if (rawBytes.length != PACKET_LEN) throw new HdapRtpException("Not enough bytes in buffer - is it a HDAP RTP address?");
		
		this.addressBytes = Arrays.copyOf(rawBytes, rawBytes.length);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);

		byteStream.reset();
		// ByteArrayInputStream.read returns 0 to 255, so bytes are unsigned. For example, {0x01,
		// 0x02, 0x03} gives 0x010203, which is 66051.
		address = ((long)byteStream.read() << 16) 
				+ ((long)byteStream.read() << 8) 
				+ (long)byteStream.read();
	}
	
	public long getAddress() {
		return address;
	}
	
	public boolean isApplicationAddress() {
		// Only the all-zero address counts as the application address.
		return address == 0;
	}
	
	public Mpt1327Address getMpt1327Address() {
		byte[] mptAddress = new byte[4];
		// Pad the 3-byte HDAP RTP address with a leading zero byte to form the MPT-1327 address
		mptAddress[0] = 0;
		mptAddress[1] = addressBytes[0];
		mptAddress[2] = addressBytes[1];
		mptAddress[3] = addressBytes[2];
		
		return new Mpt1327Address(mptAddress);
	}
}
