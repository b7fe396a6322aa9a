package com.talnetix.dom.status;

import com.talnetix.os.SystemInfo;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Software versions: the installed one and the one on an upgrade disc, each the
 * first line of its version.txt.
 *
 */
public class Version {

	public static final String VERSION_FILE = "version.txt";

	private static String read(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty()) {
				return line.trim();
			}
		}
		throw new IOException("No version in " + file);
	}

	/**
	 * @return the installed version
	 */
	public static String getCurrentVersion() throws IOException {
		return read(Paths.get(VERSION_FILE));
	}

	/**
	 * @return the version on the mounted upgrade disc
	 */
	public static String getDiscVersion() throws IOException {
		return read(Paths.get(SystemInfo.DISC_MOUNT_POINT, VERSION_FILE));
	}
}
