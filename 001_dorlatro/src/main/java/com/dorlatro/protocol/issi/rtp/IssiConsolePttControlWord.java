/*
 * Serializes and parses the fixed 24-octet body of a console push-to-talk control word block. The
 * body holds three 56-bit subscriber unit IDs, each followed by a single octet: the TX priority,
 * the TX descriptor and the console TX priority. The public constructor makes an empty block with
 * a matching header, the setters check ranges, and asBytes writes the fields in the same order the
 * byte constructor reads them. An all-zero voice SUID and a null voice SUID stand for each other
 * in both directions.
 */
package com.dorlatro.protocol.issi.rtp;

import com.dorlatro.protocol.issi.IssiSubscriberUnitId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/*
 * IssiConsolePttControlWord is a block of the ISSI packets
 * 
 * The fixed part contains:
 *   - Console SUID
 *   - Console TX priority
 *   - Physical SUID
 *   - Tx Descriptor
 *   - Voice Source SUID
 *   - Console Caller TX Priority
 */
public class IssiConsolePttControlWord extends IssiBlock {
	/**
	 * 24 = 3 × 7 SUID octets + 3 single octets. This counts the body only, not the block header.
	 */
	private static final int PACKET_LEN = 24;

	private IssiSubscriberUnitId consoleSuid; // 7 octets
	private IssiSubscriberUnitId physicalSuid; // 7 octets
	private IssiSubscriberUnitId voiceSuid; // 7 octets
	/**
	 * txPriority can be set whole or as a type in the high nibble plus a level in the low nibble.
	 * The split getters read it the same way.
	 */
	private int txPriority; // 1 octet
	private int txDecsriptor; // 1 octet
	private int consoleTxPriority; // 1 octet

	// Decode block from octets
	protected IssiConsolePttControlWord(byte[] rawBytes)
			throws IssiRtpException {
		this(rawBytes, 0);
	}

	/**
	 * This path leaves the inherited header null, because the implicit super() call sets it so.
	 */
	protected IssiConsolePttControlWord(byte[] rawBytes, int offset)
			throws IssiRtpException {
		// At least 24 bytes must remain after the offset, which covers all 24 reads below.
		if (rawBytes.length - offset < PACKET_LEN) {
			throw new IssiRtpException(
					"Not enough bytes in buffer - is it an ISSI block?");
		}
		ByteArrayInputStream byteStream = new ByteArrayInputStream(rawBytes);
		byteStream.reset();
		byteStream.skip(offset);
		long id;

		// Decode SUIDs
		id = byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		consoleSuid = new IssiSubscriberUnitId(id);
		
		// A single octet sits between the console SUID and the physical SUID.
		txPriority = byteStream.read() & 0xFF;
		
		id = byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		physicalSuid = new IssiSubscriberUnitId(id);
		
		txDecsriptor = byteStream.read() & 0xFF;
		
		id = byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		id = (id << 8) + byteStream.read();
		// An all-zero voice SUID is stored as null. asBytes writes zeros for null, so a round trip
		// keeps it absent.
		voiceSuid = (id == 0) ? null : new IssiSubscriberUnitId(id);
		
		consoleTxPriority = byteStream.read() & 0xFF;
	}

	protected int size() {
		return PACKET_LEN;
	}

	protected byte[] asBytes() throws IssiRtpException {
		// The console and physical SUIDs are required, while the voice SUID may be left null.
		if (consoleSuid == null || physicalSuid == null) {
			throw new IssiRtpException("Insufficient data - SUID");
		}
		// Only the 24 body octets are written here; the header is not included.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(size());
		long temp;
		int temp2;

		// Encode SUIDs
		temp = consoleSuid.getId();
		// Shifting by 48 down to 0 writes the low 56 bits of the id, most significant first, which
		// mirrors the decoder. Any bits above bit 55 are dropped.
		temp2 = (int) ((temp >> 48) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 40) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 32) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 24) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 16) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 8) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) (temp & 0xFF);
		byteStream.write(temp2);
		
		byteStream.write(txPriority & 0xFF);

		temp = physicalSuid.getId();
		temp2 = (int) ((temp >> 48) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 40) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 32) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 24) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 16) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 8) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) (temp & 0xFF);
		byteStream.write(temp2);

		byteStream.write(txDecsriptor & 0xFF);

		// A null voice SUID becomes seven zero octets, which the byte constructor reads back as
		// null.
		temp = (voiceSuid == null) ? 0 : voiceSuid.getId();
		temp2 = (int) ((temp >> 48) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 40) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 32) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 24) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 16) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) ((temp >> 8) & 0xFF);
		byteStream.write(temp2);
		temp2 = (int) (temp & 0xFF);
		byteStream.write(temp2);

		byteStream.write(consoleTxPriority & 0xFF);
		
		return byteStream.toByteArray();
	}

	/*
	 * Construct an empty packet
	 */
	public IssiConsolePttControlWord() {
		// The header takes the console PTT block type, 15, and an octet count equal to the
		// 24-octet body length.
		super(new IssiBlockHeader(IssiBlockHeader.CONSOLE_PTT_CONTROL_WORD,
				PACKET_LEN));
		consoleSuid = null;
		physicalSuid = null;
		voiceSuid = null;
		txPriority = 0;
		txDecsriptor = 0;
		// The remaining fields start at zero and the SUIDs start null, so asBytes throws until the
		// console and physical SUIDs are set.
		consoleTxPriority = 16; // default: 16, or 0x10
	}

	public IssiSubscriberUnitId getConsoleSuid() {
		return consoleSuid;
	}

	/**
	 * The setters for the required SUIDs reject null right away, so the check in asBytes can only
	 * fail for a SUID that was never set.
	 */
	public void setConsoleSuid(IssiSubscriberUnitId consoleSuid) {
		if (consoleSuid == null)
			throw new IllegalArgumentException("SUID not specified");
		this.consoleSuid = consoleSuid;
	}

	public IssiSubscriberUnitId getPhysicalSuid() {
		return physicalSuid;
	}

	public void setPhysicalSuid(IssiSubscriberUnitId physicalSuid) {
		if (physicalSuid == null)
			throw new IllegalArgumentException("SUID not specified");
		this.physicalSuid = physicalSuid;
	}

	public IssiSubscriberUnitId getVoiceSuid() {
		return voiceSuid;
	}

	// Allow voiceSuid to be null
	public void setVoiceSuid(IssiSubscriberUnitId voiceSuid) {
		this.voiceSuid = voiceSuid;
	}

	public int getTxPriority() {
		return txPriority;
	}

	/**
	 * The full value must fit in one octet, 0 to 255.
	 */
	public void setTxPriority(int txPriority) {
		if (txPriority < 0 || txPriority > 255) {
			throw new IllegalArgumentException("Accepting priority 0 to 255, inlcusive");
		}
		this.txPriority = txPriority;
	}

	public void setTxPriority(int type, int level) {
		if (type < 0 || type > 15) {
			throw new IllegalArgumentException("Accepting priority type 0 to 15, inlcusive");
		}
		if (level < 0 || level > 15) {
			throw new IllegalArgumentException("Accepting priority level 0 to 15, inlcusive");
		}
		// Example: setTxPriority(2, 5) stores (2 << 4) + 5 = 0x25 = 37. getTxPriorityType then
		// returns 2 and getTxPriorityLevel returns 5.
		this.txPriority = ((type & 0x0F) << 4) + (level & 0x0F);
	}

	/**
	 * This reads the high nibble of whatever octet is stored, including a value set through the
	 * single-argument setter.
	 */
	public int getTxPriorityType() {
		return (txPriority & 0xF0) >> 4;
	}

	public int getTxPriorityLevel() {
		return (txPriority & 0x0F);
	}

	public int getTxDecsriptor() {
		return txDecsriptor;
	}

	public void setTxDecsriptor(int txDecsriptor) {
		// The descriptor is written as one octet, so it is limited to 0 to 255.
		if (txDecsriptor < 0 || txDecsriptor > 255) {
			throw new IllegalArgumentException("Accepting descriptor 0 to 255, inlcusive");
		}
		this.txDecsriptor = txDecsriptor;
	}

	public int getConsoleTxPriority() {
		return consoleTxPriority;
	}

	public void setConsoleTxPriority(int consoleTxPriority) {
		// Like the other single-octet fields, this is limited to 0 to 255.
		if (consoleTxPriority < 0 || consoleTxPriority > 255) {
			throw new IllegalArgumentException("Accepting priority 0 to 255, inlcusive");
		}
		this.consoleTxPriority = consoleTxPriority;
	}
}
