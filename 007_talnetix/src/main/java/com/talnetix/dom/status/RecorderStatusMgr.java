package com.talnetix.dom.status;

import java.io.File;

/**
 * The recorder's processing status, as its parts report it.
 *
 */
public class RecorderStatusMgr {

	/** Device of the recorder's DVD drive */
	public static final String DVD_DEVICE = "/dev/cdrom";

	private static volatile boolean startupInProgress = false;
	private static volatile boolean recording = false;
	private static volatile boolean databaseRebuilding = false;
	private static volatile boolean archiving = false;
	private static volatile boolean houseKeeping = false;
	private static volatile boolean transcoding = false;

	public static boolean isStartupInProgress() {
		return startupInProgress;
	}

	public static void setStartupInProgress(boolean flag) {
		startupInProgress = flag;
	}

	public static boolean isRecording() {
		return recording;
	}

	public static void setRecording(boolean flag) {
		recording = flag;
	}

	public static boolean isDatabaseRebuilding() {
		return databaseRebuilding;
	}

	public static boolean isArchiving() {
		return archiving;
	}

	public static boolean isHouseKeeeping() {
		return houseKeeping;
	}

	public static boolean isTranscoding() {
		return transcoding;
	}

	/**
	 * @return true if the recorder has a DVD drive
	 */
	public static boolean isDvdDriveInstalled() {
		return new File(DVD_DEVICE).exists();
	}
}
