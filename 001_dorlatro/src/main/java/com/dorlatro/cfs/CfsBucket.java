package com.dorlatro.cfs;

import java.nio.file.Path;

/**
 * One bucket of a {@link Cfs}: a base folder holding one folder per session.
 */
public class CfsBucket {

	private final Path path;

	public CfsBucket(Path path) {
		this.path = path;
	}

	/**
	 * @return the base folder of the bucket.
	 */
	public Path getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
