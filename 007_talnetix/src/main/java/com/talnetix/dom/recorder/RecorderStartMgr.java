package com.talnetix.dom.recorder;

import com.talnetix.dom.status.RecorderStatusMgr;
import com.talnetix.dom.telephony.TelephonyProviderException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts and stops the recorder (e.g. around a recorder ID change) with the
 * licensed channel count it was first started with.
 *
 */
public class RecorderStartMgr {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.dom.recorder");

	private static RecorderStartMgr instance = new RecorderStartMgr();

	public static RecorderStartMgr getInstance() {
		return instance;
	}

	private short licensedChannelCnt = 0;

	private RecorderStartMgr() {
	}

	public synchronized void setLicensedChannelCnt(short licensedChannelCnt) {
		this.licensedChannelCnt = licensedChannelCnt;
	}

	/**
	 * @return true if the recorder is recording
	 */
	public synchronized boolean startRecorder() {
		try {
			Recorder.getInstance().start(licensedChannelCnt);
			RecorderStatusMgr.setRecording(true);
			return true;
		} catch (TelephonyProviderException e) {
			logger.error("Cannot start recorder", e);
			Recorder.getInstance().stop();
			RecorderStatusMgr.setRecording(false);
			return false;
		}
	}

	public synchronized void stopRecorder() {
		RecorderStatusMgr.setRecording(false);
		Recorder.getInstance().stop();
	}
}
