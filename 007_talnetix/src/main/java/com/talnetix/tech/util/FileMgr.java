package com.talnetix.tech.util;

import java.io.File;
import java.io.IOException;

/**
 * File helpers of the recorder. Paths are relative to the working directory
 * unless given absolute.
 */
public class FileMgr {

	/** System property naming the temporary folder; "tmp" when not set */
	public static final String TEMPORARY_PATH_PROPERTY = "talnetix.tmp.dir";

	private FileMgr() {
	}

	/**
	 * Returns the folder holding the recorder's temporary and settings files.
	 */
	public static String getTemporaryPath() {
		return System.getProperty(TEMPORARY_PATH_PROPERTY, "tmp");
	}

	/**
	 * Creates the folder and any missing parent folders.
	 *
	 * @throws IOException the folder cannot be created
	 */
	public static void makeDirs(String path) throws IOException {
		File dir = new File(path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create folder " + dir.getAbsolutePath());
		}
	}

	public static boolean fileExists(String fileName) {
		return new File(fileName).isFile();
	}

	/**
	 * Deletes a file.
	 *
	 * @return true if the file was deleted
	 */
	public static boolean deleteFile(String fileName) {
		return new File(fileName).delete();
	}
}
