package com.talnetix.base.audio;

import java.io.Serializable;

/**
 * Format of a recorded audio stream as the recorder's channels and monitors see it.
 */
public class MediaFormat implements Serializable {
	private static final long serialVersionUID = -2749318716245418906L;

	/** Codec name, e.g. PCMA, PCMU, AMBE_VRP */
	public String codec;
	/** Number of audio channels */
	public int noOfChannels;
	/** Samples per frame */
	public int frameSize;
	/** Samples per second */
	public float sampleRate;
	/** Bits per sample */
	public int sampleSize;

	@Override
	public String toString() {
		return codec + " " + noOfChannels + "ch " + sampleRate + "Hz " + sampleSize + "bit frame=" + frameSize;
	}
}
