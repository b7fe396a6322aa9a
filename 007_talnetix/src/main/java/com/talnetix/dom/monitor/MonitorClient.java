package com.talnetix.dom.monitor;

import com.talnetix.base.exception.MonitoringDisabledException;
import com.talnetix.dom.recorder.Recorder;
import com.talnetix.dom.telephony.CallEventListener;
import com.talnetix.dom.telephony.TelephonyProviderException;

/**
 * A client watching one recorder channel live: it takes the media of the channel
 * and the events of its calls. Call type, CLI and DTMF are not passed on to it.
 *
 */
public abstract class MonitorClient implements CallEventListener {

	private int monitoredChannel = -1;

	/**
	 * Start watching a channel.
	 *
	 * @return true if monitoring started
	 * @throws MonitoringDisabledException monitoring of the channel is not allowed
	 */
	public abstract boolean startMonitoring(int recorderChannel) throws MonitoringDisabledException;

	/**
	 * Stop watching the channel.
	 *
	 * @return true if monitoring stopped
	 */
	public abstract boolean stopMonitoring();

	public boolean isMonitoringInProgress() {
		return monitoredChannel != -1;
	}

	public int getMonitoredChannel() {
		return monitoredChannel;
	}

	/**
	 * Take the media of a channel, starting with the streams in progress.
	 */
	protected void enableMediaRecording(int recorderChannel) throws TelephonyProviderException {
		Recorder.getInstance().startMediaRecording(this, recorderChannel);
	}

	/**
	 * Stop taking the media of a channel.
	 */
	protected void disableMediaRecording(int recorderChannel) throws TelephonyProviderException {
		Recorder.getInstance().stopMediaRecording(this, recorderChannel);
	}

	/**
	 * Take the call events of a channel, starting with the call in progress.
	 */
	protected void enableCallMonitoring(int recorderChannel) {
		monitoredChannel = recorderChannel;
		Recorder.getInstance().addCallEventListener(this, recorderChannel);
	}

	/**
	 * Stop taking the call events of a channel.
	 */
	protected void disableCallMonitoring(int recorderChannel) {
		Recorder.getInstance().removeCallEventListener(this, recorderChannel);
		monitoredChannel = -1;
	}

	@Override
	public void handleNewCall(long time, int channelId) {
		// a monitor follows the call's streams only
	}

	@Override
	public void handleCallType(long time, int channelId, short callType) {
		// a monitor follows the call's streams only
	}

	@Override
	public void handleCLI(long time, int channelId, String rawFromCli, String rawToCli, String mapFromCli,
			String mapToCli, int callType) {
		// a monitor follows the call's streams only
	}

	@Override
	public void handleDTMF(long time, int channelId, String digits) {
		// a monitor follows the call's streams only
	}

	@Override
	public String toString() {
		return "Monitor Client [Channel = " + monitoredChannel + "]";
	}
}
