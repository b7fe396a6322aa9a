package com.talnetix.dom.telephony.voip.passive;

import com.talnetix.tech.timer.SafeTimer;

/**
 * The timer the sniffer provider's call manager and TCP receivers share.
 *
 */
public class SnifferProviderTimer extends SafeTimer {

	private static SnifferProviderTimer instance = new SnifferProviderTimer();

	public static SnifferProviderTimer getInstance() {
		return instance;
	}

	private SnifferProviderTimer() {
		super(true, "Sniffer Provider Timer");
	}
}
