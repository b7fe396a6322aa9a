package com.dorlatro.protocol.omni.rtp;

import com.dorlatro.protocol.omni.OmniException;

public class OmniRtpException extends OmniException {
	private static final long serialVersionUID = -6064830237717432254L;

	public OmniRtpException(String message) {
		super(message);
	}

}
