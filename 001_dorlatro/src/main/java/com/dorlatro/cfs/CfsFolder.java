package com.dorlatro.cfs;

import java.nio.file.Path;

/**
 * The folder of one session in a {@link CfsBucket}; it holds the session's captures.
 */
public class CfsFolder {

	private final CfsBucket bucket;
	private final Path path;

	public CfsFolder(CfsBucket bucket, Path path) {
		this.bucket = bucket;
		this.path = path;
	}

	public Path getPath() {
		return path;
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
