/*
 * Wraps a four-byte address, keeping a copy of the raw bytes. The address value is built from the
 * last three bytes, while the first byte's high nibble marks special addresses. The same bytes
 * also yield an Mpt1327Address.
 */
package com.dorlatro.protocol.vrp;

import com.dorlatro.protocol.mpt.Mpt1327Address;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

public class VrpAddress {
	
	private static final int PACKET_LEN = 4;
	
	private byte[]	addressBytes; // Raw address bytes
	private int address; // Just the address value as 24bit	
	
	public VrpAddress(byte[] rawBytes)	throws VrpException
	{		
		// Any length other than four is rejected, so every later read of bytes 0 to 3 stays in
		// bounds.
		if (rawBytes.length != PACKET_LEN)
			throw new VrpException("Not enough bytes in buffer - is it a DMR address?");
		
		addressBytes = Arrays.copyOf(rawBytes, rawBytes.length);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset();
		byteStream.read(); // Skip the first byte
		// read() returns 0 to 255, so no sign extension occurs; bytes 00 12 34 56 give 0x123456.
		address = (byteStream.read() << 16) + (byteStream.read() << 8) + byteStream.read();
	}
	
	public int getAddress()
	{
		return address;
	}
	
	public boolean isSpecialAddress()
	{
		return (addressBytes[0] & 0xf0) != 0;
	}
	
	public Mpt1327Address getMpt1327Address()
	{
		return new Mpt1327Address(addressBytes);
	}
}
