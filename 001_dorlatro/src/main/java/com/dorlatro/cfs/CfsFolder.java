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

	/**
	 * @return the session ID the folder is named after.
	 */
	public String getSessionId() {
		return Cfs.decode(path.getFileName().toString());
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
