package com.dorlatro.protocol.otar.kmm;

/**
 * OtarInventoryCommand represents the data in an OTAR Inventory
 * Command KMM.
 */
public class OtarInventoryCommand {

	// smallest possible packet: InventoryType:
	private static final int PACKET_LEN = 1;

	private OtarInventoryType inventoryType;

	/**
	 * Construct body of a new Otar Inventory Command.
	 * @param inventoryType the inventoryType
	 */
	public OtarInventoryCommand(OtarInventoryType inventoryType) {
		// The type is stored as given; asBytes reads its value, so encoding needs a non-null type.
		this.inventoryType = inventoryType;
	}

	/**
	 * Construct body of a new OTAR Inventory Command from raw bytes.
	 * @param rawBytes raw bytes
	 * @throws OtarKmmException if not enough bytes to decode.
	 */
	public OtarInventoryCommand(byte[] rawBytes) throws OtarKmmException {
		if(rawBytes.length < PACKET_LEN)
			throw new OtarKmmException("Not enough bytes in buffer - is it an OTAR Inventory command?");

		// The first byte is read unsigned and mapped through OtarInventoryType; any further bytes
		// are ignored.
		inventoryType = OtarInventoryType.valueOf(rawBytes[0] & 0xff);
	}

	/**
	 * Encode Inventory command as bytes.
	 * @return encoded bytes
	 */
	public byte[] asBytes() throws OtarKmmException {
		byte[] bytes = new byte[PACKET_LEN];
		
		// Only the low 8 bits of the type value are encoded.
		bytes[0] = (byte)(inventoryType.value() & 0xff);
		
		return(bytes);
	}

	/**
	 * @return the InventoryType
	 */
	public OtarInventoryType getInventoryType() {
		return inventoryType;
	}
}
