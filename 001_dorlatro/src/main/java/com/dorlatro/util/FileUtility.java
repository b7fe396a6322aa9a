package com.dorlatro.util;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * File helpers shared by the daemons, the DB utilities and the media repositories.
 */
public final class FileUtility {

	private FileUtility() {
	}

	/**
	 * @param location a URI ("file:///var/x", "classpath" style schemes included) or a plain file path
	 * @return the URI of the location; a plain path is made absolute
	 */
	public static URI getUri(String location) throws URISyntaxException {
		if (location == null || location.isEmpty()) {
			throw new URISyntaxException(String.valueOf(location), "Empty location");
		}
		int colon = location.indexOf(':');
		// a scheme has at least two characters, so "C:\x" stays a path
		if (colon > 1 && location.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
			return new URI(location);
		}
		return Paths.get(location).toAbsolutePath().normalize().toUri();
	}

	/**
	 * Delete a file if it exists.
	 */
	public static void deleteFile(Path path) throws IOException {
		Files.deleteIfExists(path);
	}

	/**
	 * Move a file onto another, replacing the target if it exists.
	 */
	public static void moveFileToFile(Path from, Path to) throws IOException {
		Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
	}
}
