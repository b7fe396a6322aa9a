/*
 * Media format preset for the HQVQ codec: the constructor fills the inherited fields with one
 * channel, frame size 300, sample rate 1000 and sample size 16.
 */
package com.talnetix.dom.telephony.dsp;

import com.talnetix.base.audio.MediaFormat;

public class HqvqMediaFormat extends MediaFormat {
	private static final long serialVersionUID = 8640480238694133878L;
	
	public static final int DSP_FRAME_SIZE = 300;
	/**
	 * Twice the base frame size, so 600.
	 */
	public static final int DSP_4_FRAME_SIZE = DSP_FRAME_SIZE * 2;
	
	public HqvqMediaFormat() {
		super();
		this.codec = "HQVQ";
		this.noOfChannels = 1;
		this.frameSize = DSP_FRAME_SIZE;
		this.sampleRate = 1000f;
		this.sampleSize = 16;
	}
}
