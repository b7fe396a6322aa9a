package com.dorlatro.cfs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Local cache of captures fetched from remote file stores: a {@link Cfs} of one bucket in the
 * folder named by system property <code>cfs.cache.dir</code>, by default <i>java.io.tmpdir</i>/cfs-cache.
 */
public class CfsCache {

	public static final String PROP_CACHE_DIR = "cfs.cache.dir";

	private static CfsCache instance = null;

	private final Cfs cfs;

	/**
	 * @return the cache, made on first use.
	 * @throws IOException if the cache folder cannot be made.
	 */
	public static synchronized CfsCache getInstance() throws IOException {
		if (instance == null) {
			Path dir = Paths.get(System.getProperty(PROP_CACHE_DIR, Paths.get(System.getProperty("java.io.tmpdir"), "cfs-cache").toString()));
			instance = new CfsCache(Files.createDirectories(dir));
		}
		return instance;
	}

	private CfsCache(Path dir) throws IOException {
		cfs = new Cfs(new Path[] { dir });
	}

	/**
	 * @return the cached copy of the capture, or null if it is not cached.
	 */
	public Path get(String sessionId, String sourceId, long ordinalPosition, String extension) throws IOException {
		CfsCapture c = cfs.get(sessionId, sourceId, ordinalPosition, extension);
		return (c == null) ? null : c.getPath();
	}

	/**
	 * Copies a capture file into the cache.
	 *
	 * @return the cached copy.
	 */
	public Path add(String sessionId, String sourceId, long ordinalPosition, Path file) throws IOException {
		return cfs.add(sessionId, sourceId, ordinalPosition, file).getPath();
	}
}
