package com.dorlatro.protocol.vrp;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * VRP call information carried in an RTP header extension (profile 0xA001).
 * The layout is not written down anywhere in this project; this decoder
 * and {@link VrpAddress} are designed together:
 * <pre>
 * 0-1   profile ID 0xA001
 * 2-3   length in 32-bit words after this word (7)
 * 4-19  call UUID (most significant byte first)
 * 20    call state (0 no change, 1 start of call, 2 end of call)
 * 21    call type (0 individual, 1 group, see {@link VrpCallType})
 * 22    flags: 0x01 emergency call, 0x02 broadcast call
 * 23    reserved
 * 24-27 calling address ({@link VrpAddress})
 * 28-31 called address ({@link VrpAddress})
 * </pre>
 */
public class VrpPacket {

	public static final int EXTENSION_ID = 0xA001;
	private static final int PACKET_LEN = 32;

	public enum CallState {
		NO_CHANGE,
		START_OF_CALL,
		END_OF_CALL
	}

	private UUID uuid;
	private CallState callState;
	private VrpCallType callType;
	private boolean emergencyCall;
	private boolean broadcastCall;
	private VrpAddress callingAddress;
	private VrpAddress calledAddress;

	/**
	 * Parses the raw bytes of a VRP RTP header extension (as
	 * {@link com.dorlatro.protocol.rtp.RtpPacket#getExtension()} gives them).
	 * 
	 * @param rawBytes Extension bytes, starting with the profile ID
	 * @throws VrpException Not a VRP packet
	 */
	public VrpPacket(byte[] rawBytes) throws VrpException {
		if ((rawBytes == null) || (rawBytes.length < PACKET_LEN)) {
			throw new VrpException("Not enough bytes in buffer - is it a VRP packet?");
		}
		ByteBuffer bb = ByteBuffer.wrap(rawBytes);
		if ((bb.getShort(0) & 0xFFFF) != EXTENSION_ID) {
			throw new VrpException("Unknown extension ID in packet - is it a VRP packet?");
		}
		uuid = new UUID(bb.getLong(4), bb.getLong(12));
		int state = rawBytes[20] & 0xFF;
		if (state >= CallState.values().length) {
			throw new VrpException("VRP call state not implemented: " + state);
		}
		callState = CallState.values()[state];
		int type = rawBytes[21] & 0xFF;
		if (type >= VrpCallType.values().length) {
			throw new VrpException("VRP call type not implemented: " + type);
		}
		callType = VrpCallType.values()[type];
		emergencyCall = (rawBytes[22] & 0x01) != 0;
		broadcastCall = (rawBytes[22] & 0x02) != 0;
		callingAddress = new VrpAddress(Arrays.copyOfRange(rawBytes, 24, 28));
		calledAddress = new VrpAddress(Arrays.copyOfRange(rawBytes, 28, 32));
	}

	/**
	 * @return the call's UUID (the same in all packets of the call)
	 */
	public UUID getUuid() {
		return uuid;
	}

	public CallState getCallState() {
		return callState;
	}

	public VrpCallType getCallType() {
		return callType;
	}

	public boolean isEmergencyCall() {
		return emergencyCall;
	}

	public boolean isBroadcastCall() {
		return broadcastCall;
	}

	public VrpAddress getCallingAddress() {
		return callingAddress;
	}

	public VrpAddress getCalledAddress() {
		return calledAddress;
	}
}
