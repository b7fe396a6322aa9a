package com.dorlatro.protocol.hdap.hstrp;

/**
 * Receives the ticks of the HSTRP heartbeat timer (every 6 seconds).
 */
public interface HstrpHeartbeatTimerListener {

	/**
	 * Called on each heartbeat tick; send the HSTRP heartbeat here.
	 */
	public void hstrpHeartbeatTick();

}
