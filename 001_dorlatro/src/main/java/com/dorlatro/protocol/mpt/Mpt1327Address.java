package com.dorlatro.protocol.mpt;

import java.io.ByteArrayInputStream;

/**
 *	MPT1327 compliant address frame.
 */
public class Mpt1327Address
{
	private static final int PACKET_LEN = 4;
	private int	prefix;
	private int ident;
	
	/**
	 * Constructs a MPT1327 Address object from the provided byte array.
	 * @param rawBytes the raw bytes sent from the radio.
	 */
	public Mpt1327Address( byte[] rawBytes )
	{
		// The array must hold exactly four bytes. A null array throws NullPointerException.
		if ( rawBytes.length != PACKET_LEN )
			throw new IllegalArgumentException( "Not enough bytes in buffer - is it an MPT 1327 address?" );
		ByteArrayInputStream bais = new ByteArrayInputStream( rawBytes );
		bais.reset();
		// disregard first byte
		bais.read();
		int secondByte = bais.read();
		// The prefix is 7 bits (0-127): the low 4 bits of byte 2 followed by the top 3 bits of
		// byte 3. The ident is 13 bits: the low 5 bits of byte 3 followed by byte 4. Bytes xx 01
		// 23 45 give prefix 9 and ident 837.
		prefix = ( ( 0x0F & secondByte ) << 3 );
		int thirdByte = bais.read();
		prefix += ( ( 0xE0 & thirdByte ) >> 5 );
		ident = ( ( 0x1F & thirdByte ) << 8 );
		int fourthByte = bais.read();
		ident += fourthByte;
	}
	
	/**
	 * Gets the prefix.
	 * @return prefix
	 */
	public int getPrefix()
	{
		return prefix;
	}

	/**
	 * Gets the unit identifier
	 * @return identifier
	 */
	public int getIdent()
	{
		return ident;
	}

    /**
     * Get a string representation of this object.
     * @return a string representation of this object.
     */
    @Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		// Both parts are zero-padded, so prefix 9 with ident 837 gives "0090837".
		buf.append( String.format ( "%03d", this.prefix ) );
		buf.append( String.format ( "%04d", this.ident ) );
		return buf.toString();
	}
}
