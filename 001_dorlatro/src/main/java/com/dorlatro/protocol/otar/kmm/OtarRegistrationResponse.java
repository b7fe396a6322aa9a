package com.dorlatro.protocol.otar.kmm;

/**
 * The Class OtarRegistrationResponse.
 */
public class OtarRegistrationResponse
{
	/** The Constant PACKET_LEN. */
	private static final int PACKET_LEN = 1;
	
	/** The status. */
	// Variables
	private OtarStatusId status;
	
	/**
	 * Instantiates a new otar registration response.
	 *
	 * @param rawBytes the raw bytes
	 * @throws OtarKmmException the otar kmm exception
	 */
	public OtarRegistrationResponse(byte[] rawBytes)
		throws OtarKmmException
	{
		// check for packet length
		if(rawBytes.length < PACKET_LEN){
			// Only the first byte is read; any further bytes are ignored.
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Status Response body?");
		}
		
		// extract values from buffer
		status = OtarStatusId.valueOf(rawBytes[0] & 0xFF);
	}
	
	/**
	 * Register response with given status.
	 *
	 * @param status the status
	 */
	public OtarRegistrationResponse(OtarStatusId status)
	{
		// Rejecting null here lets asBytes read status without a check.
		if(status == null){
			throw new IllegalArgumentException("Unspecified satus");
		}
		this.status = status;
	}
	

	public byte[] asBytes() throws OtarKmmException
	{
		// create byte array for content
		byte[] bb = new byte[PACKET_LEN];
		// Only the low 8 bits of the status code are written.
		bb[0] = (byte) (status.value() & 0xff);
		
		return bb;
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public OtarStatusId getStatus() {
		return status;
	}
}
