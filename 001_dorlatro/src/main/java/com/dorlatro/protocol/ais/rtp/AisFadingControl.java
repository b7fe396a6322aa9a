/*
 * Decodes a fading-control nibble: bit 0 is the PTT flag, and bits 1 to 3 give a dispatcher
 * control value from 0 to 7.
 */
package com.dorlatro.protocol.ais.rtp;

public class AisFadingControl {

	// internal variables
	private int fadingControl;
	
	public AisFadingControl(int fadingControl) {
		this.fadingControl = fadingControl;
	}

	public boolean isPttOn() {
		return ((this.fadingControl & 0x1) > 0 ? true : false);
	}
	
	/**
	 * For 0xB (1011), masking gives 1010, and shifting right by one gives 5.
	 */
	public int getDispatcherControl() {
		return (this.fadingControl & 0xe) >> 1;
	}	
	
}
