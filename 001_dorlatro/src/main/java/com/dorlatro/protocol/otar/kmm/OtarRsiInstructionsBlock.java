package com.dorlatro.protocol.otar.kmm;

/**
 * The Class OtarRsiInstructionsBlock.
 */
public class OtarRsiInstructionsBlock
{
	
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 8;
	
	/** The rsi to change. */
	// Variables
	private OtarRsi rsiToChange;
	
	/** The rsi to add. */
	private OtarRsi rsiToAdd;
	
	/** The message num. */
	private int messageNum;
	
	/**
	 * Instantiates a new otar rsi instructions block.
	 *
	 * @param rawBytes the raw bytes
	 * @param offset the offset
	 * @throws OtarKmmException the otar kmm exception
	 */
	public OtarRsiInstructionsBlock(byte[] rawBytes, int offset) throws OtarKmmException
	{
		// check for packet size
		if(rawBytes.length-offset < PACKET_LEN){
			// The layout is 8 bytes: 3 for the RSI to change, 3 for the RSI to add, and 2 for the
			// message number. An offset past the end leaves a negative remainder and throws.
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR RSI instructions block?");
		}
		
		int byteIdx = offset;

		// set rsi to change fields
		int rsi = ((rawBytes[byteIdx] & 0xFF) << 16) + 
				((rawBytes[byteIdx+1] & 0xFF) << 8) +
				(rawBytes[byteIdx+2] & 0xFF);
		// Three bytes never exceed 0xFFFFFF, so this constructor call cannot reject the value.
		rsiToChange = new OtarRsi(rsi);
		byteIdx += 3;
		// set rsi to add fields
		rsi = ((rawBytes[byteIdx] & 0xFF) << 16) + 
				((rawBytes[byteIdx+1] & 0xFF) << 8) +
				(rawBytes[byteIdx+2] & 0xFF);
		rsiToAdd = new OtarRsi(rsi);
		// The message number is 16-bit big-endian, 0 to 65535. For example, 01 02 gives 258.
		byteIdx += 3;
		// set message number field
		messageNum = ((rawBytes[byteIdx] & 0xFF) << 8) +
				(rawBytes[byteIdx+1] & 0xFF);	
	}
	
	/**
	 * Default empty constructor.
	 */
	public OtarRsiInstructionsBlock(){
		// Both RSIs default to RSI_KMF and the message number to 0.
		rsiToChange = new OtarRsi(OtarRsi.RSI_KMF);
		rsiToAdd = new OtarRsi(OtarRsi.RSI_KMF);
		messageNum = 0;
	}
	
	/**
	 * Gets the rsi instructions block size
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
		// set rsi to change fields
		bb[byteIdx] = (byte) ((rsiToChange.getRsi() >> 16) & 0xff);
		bb[byteIdx + 1] = (byte) ((rsiToChange.getRsi() >> 8) & 0xff);
		bb[byteIdx + 2] = (byte) (rsiToChange.getRsi() & 0xff);
		byteIdx += 3;
		bb[byteIdx] = (byte) ((rsiToAdd.getRsi() >> 16) & 0xff);
		bb[byteIdx + 1] = (byte) ((rsiToAdd.getRsi() >> 8) & 0xff);
		bb[byteIdx + 2] = (byte) (rsiToAdd.getRsi() & 0xff);
		byteIdx += 3;
		// set message number field
		bb[byteIdx] = (byte) ((messageNum >> 8) & 0xff);
		// Only the low 16 bits are written. For example, 0x10001 goes out as 00 01.
		bb[byteIdx + 1] = (byte) (messageNum & 0xff);
		
		return bb;
	}
	
	/**
	 * Gets the rsi to change.
	 *
	 * @return the rsi to change
	 */
	public OtarRsi getRsiToChange(){
		return rsiToChange;
	}
	
	/**
	 * Sets the rsi to change.
	 *
	 * @param rsiToChange the new rsi to change
	 */
	public void setRsiToChange(OtarRsi rsiToChange){
		this.rsiToChange = rsiToChange;
	}
	
	/**
	 * Gets the rsi to add.
	 *
	 * @return the rsi to add
	 */
	public OtarRsi getRsiToAdd(){
		return rsiToAdd;
	}
	
	/**
	 * Sets the rsi to add.
	 *
	 * @param rsiToAdd the new rsi to add
	 */
	public void setRsiToAdd(OtarRsi rsiToAdd){
		this.rsiToAdd = rsiToAdd;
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
