package com.dorlatro.protocol.otar.kmm;

/**
 * OtarHello represents the data in an OTAR Hello KMM.
 */
public class OtarHello {

	// Smallest possible packet:
	private static final int PACKET_LEN = 1;
	
	/**
	 * Named flag values; decoding and setFlag accept any value from 0 to 255, not only these.
	 */
	public static final int ID_ONLY = 0;
	public static final int REKEY_REQUEST_UKEK = 1;
	public static final int REKEY_REQUEST = 2;
	
	private int flag;

	/**
	 * Constructs a new brand-new body of an Otar Hello
	 */
	public OtarHello() {
		flag = ID_ONLY;
	}
	
	/**
	 * Construct body of a new OTAR Hello from raw bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarHello(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Hello?");

		// The flag is the first byte, read unsigned; any further bytes are ignored.
		flag = rawBytes[0] & 0xff;
	}

	/**
	 * Encode the message as bytes.
	 * @return encoded bytes
	 */
	public byte[] asBytes() throws OtarKmmException {
		byte[] bytes = new byte[PACKET_LEN];
		
		bytes[0] = (byte)(flag & 0xff);
		
		return(bytes);
	}

	/**
	 * @return the flag
	 */
	public int getFlag() {
		return flag;
	}

	/**
	 * @param flag the flag to set
	 */
	public void setFlag(int flag) {
		// The range matches the single encoded byte, so any decoded flag can be set and re-encoded
		// unchanged.
		if(flag < 0 || flag > 255)
			throw new IllegalArgumentException("Invalid Hello flag, accepting 0 to 255");
		this.flag = flag;
	}
}
