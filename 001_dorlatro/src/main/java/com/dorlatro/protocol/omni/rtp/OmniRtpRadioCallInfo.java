package com.dorlatro.protocol.omni.rtp;

import java.util.Arrays;

/**
 * Radio call info element of the Omnitronics RTP extension (designed with
 * {@link OmniRtpExtension}):
 * <pre>
 * 5     call type (0 individual, 1 group, 2 all)
 * 6     call progress ({@link OmniRtpCallProgressType})
 * 7     reserved
 * 8-11  source address ({@link OmniRtpAddress}, MPT1327 layout)
 * 12-15 destination address
 * </pre>
 */
public class OmniRtpRadioCallInfo extends OmniRtpExtension {

	private static final int PACKET_LEN = 16;

	public enum CallType {
		INDIVIDUAL, GROUP, ALL
	}

	private CallType callType;
	private OmniRtpCallProgressType callProgressType;
	private OmniRtpAddress sourceId;
	private OmniRtpAddress destinationId;

	public OmniRtpRadioCallInfo(byte[] rawBytes) throws OmniRtpException {
		super(rawBytes, OmniRtpElementType.RADIO_CALL_INFO, PACKET_LEN);
		int ct = rawBytes[5] & 0xFF;
		if (ct >= CallType.values().length) {
			throw new OmniRtpException("Omnitronics call type not implemented: " + ct);
		}
		callType = CallType.values()[ct];
		callProgressType = OmniRtpCallProgressType.valueOf(rawBytes[6] & 0xFF);
		sourceId = new OmniRtpAddress(Arrays.copyOfRange(rawBytes, 8, 12));
		destinationId = new OmniRtpAddress(Arrays.copyOfRange(rawBytes, 12, 16));
	}

	public CallType getCallType() {
		return callType;
	}

	public OmniRtpCallProgressType getCallProgressType() {
		return callProgressType;
	}

	public OmniRtpAddress getSourceId() {
		return sourceId;
	}

	public OmniRtpAddress getDestinationId() {
		return destinationId;
	}
}
