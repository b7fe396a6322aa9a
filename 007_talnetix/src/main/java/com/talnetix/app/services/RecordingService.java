package com.talnetix.app.services;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The recording service: takes a change of the ID the recorder tags its
 * recordings and monitoring streams with.
 *
 */
public class RecordingService {
	private static Logger logger = LoggerFactory.getLogger("com.talnetix.app.services");

	/** Highest recorder ID */
	public static final int MAX_RECORDER_ID = 9999;

	private static RecordingService instance = new RecordingService();

	public static RecordingService getInstance() {
		return instance;
	}

	private RecordingService() {
	}

	/**
	 * Change the recorder ID.
	 *
	 * @param recorderId 1 to {@link #MAX_RECORDER_ID}
	 * @throws ServiceException the ID is not valid
	 */
	public synchronized void setRecorderId(String recorderId) throws ServiceException {
		int id;
		try {
			id = Integer.parseInt(recorderId.trim());
		} catch (NumberFormatException e) {
			throw new ServiceException("Invalid recorder ID: " + recorderId, e);
		}
		if (id < 1 || id > MAX_RECORDER_ID) {
			throw new ServiceException("Recorder ID out of range 1-" + MAX_RECORDER_ID + ": " + id);
		}
		logger.info("Recorder ID changed to " + id);
	}
}
