package com.dorlatro.protocol.otar.kmm;

/**
 * OtarDeregistrationResponse represents the data in an OTAR
 * Deregistration Response KMM.
 */
public class OtarDeregistrationResponse {

	// Smallest possible packet:
	private static final int PACKET_LEN = 1;
	
	private OtarStatusId status;

	/**
	 * Construct a new Otar Deregistration Response.
	 * @param status the designated status
	 */
	public OtarDeregistrationResponse(OtarStatusId status) {
		// A null status is rejected, so asBytes can always read its value.
		if(status == null)
			throw new IllegalArgumentException("Unspecified satus");
		this.status = status;
	}

	/**
	 * Construct body of a new OTAR Deregistration Response from raw
	 * bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarDeregistrationResponse(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Status Deresponse body?");

		// The single status byte is read unsigned and mapped through OtarStatusId; any further
		// bytes are ignored.
		status = OtarStatusId.valueOf(rawBytes[0] & 0xff);
	}

	/**
	 * Encode Deregistration Response as bytes.
	 * @return encoded bytes
	 */
	public byte[] asBytes() throws OtarKmmException {
		byte[] bytes = new byte[PACKET_LEN];
		
		// Only the low 8 bits of the status value are encoded.
		bytes[0] = (byte)(status.value() & 0xff);
		
		return(bytes);
	}

	/**
	 * @return the Status ID
	 */
	public OtarStatusId getStatus() {
		return status;
	}
}
