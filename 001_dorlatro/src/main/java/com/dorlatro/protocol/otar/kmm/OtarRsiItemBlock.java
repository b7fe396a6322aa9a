package com.dorlatro.protocol.otar.kmm;

/**
 * The Class OtarRsiItemBlock.
 */
public class OtarRsiItemBlock
{
	
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 5;
	
	/** The receiving rsi. */
	// Variables
	private OtarRsi receivingRsi;
	
	/** The message num. */
	private int messageNum;
	
	/**
	 * Instantiates a new otar rsi item block.
	 *
	 * @param rawBytes the raw bytes
	 * @param offset the offset
	 * @throws OtarKmmException the otar kmm exception
	 */
	public OtarRsiItemBlock(byte[] rawBytes, int offset) throws OtarKmmException
	{
		// check for packet size
		if(rawBytes.length-offset < PACKET_LEN){
			// The layout is 5 bytes: 3 for the receiving RSI and 2 for the message number. An
			// offset past the end leaves a negative remainder and throws.
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR RSI item block?");
		}
		
		int byteIdx = offset;

		// set receiving rsi fields
		int rsi = ((rawBytes[byteIdx] & 0xFF) << 16) + 
				((rawBytes[byteIdx+1] & 0xFF) << 8) +
				(rawBytes[byteIdx+2] & 0xFF);
		// Three bytes never exceed 0xFFFFFF, so this constructor call cannot reject the value.
		receivingRsi = new OtarRsi(rsi);
		// The message number that follows is 16-bit big-endian. For example, 00 FF gives 255.
		byteIdx += 3;
		// set message number field
		messageNum = ((rawBytes[byteIdx] & 0xFF) << 8) +
				(rawBytes[byteIdx+1] & 0xFF);	
	}
	
	/**
	 * Default empty constructor.
	 */
	public OtarRsiItemBlock(){
		// Defaults to RSI_KMF and message number 0.
		receivingRsi = new OtarRsi(OtarRsi.RSI_KMF);
		messageNum = 0;
	}
	
	/**
	 * Gets the rsi item block size
	 *
	 * @return the int
	 */
	public int size(){
		// The size is fixed; containers add it to their read offset.
		return PACKET_LEN;
	}
	
	/**
	 * As bytes.
	 *
	 * @return the byte[]
	 * @throws OtarKmmException the otar kmm exception
	 */
	public byte[] asBytes() throws OtarKmmException
	{
		// create byte array for content
		byte[] bb = new byte[size()];
		int byteIdx = 0;
		// set receiving rsi fields
		bb[byteIdx] = (byte) ((receivingRsi.getRsi() >> 16) & 0xff);
		bb[byteIdx + 1] = (byte) ((receivingRsi.getRsi() >> 8) & 0xff);
		bb[byteIdx + 2] = (byte) (receivingRsi.getRsi() & 0xff);
		byteIdx += 3;
		// set message number field
		bb[byteIdx] = (byte) ((messageNum >> 8) & 0xff);
		// Only the low 16 bits of messageNum are written. For example, 0x10001 goes out as 00 01.
		bb[byteIdx + 1] = (byte) (messageNum & 0xff);
		
		return bb;
	}
	
	/**
	 * Gets the receiving rsi.
	 *
	 * @return the receive rsi
	 */
	public OtarRsi getReceivingRsi(){
		return receivingRsi;
	}
	
	/**
	 * Sets the rsi.
	 *
	 * @param rsi the new rsi
	 */
	public void setReceivingRsi(OtarRsi rsi){
		receivingRsi = rsi;
	}
	
	/**
	 * Gets the message num.
	 *
	 * @return the message num
	 */
	public int getMessageNum(){
		return messageNum;
	}	
	
	/**
	 * Sets the message num.
	 *
	 * @param messageNum the new message num
	 */
	public void setMessageNum(int messageNum){
		this.messageNum = messageNum;
	}
}
