package com.dorlatro.cfs;

import java.nio.file.Path;

/**
 * One capture file of a {@link Cfs}, named <i>sourceId</i>_<i>ordinalPosition</i>.<i>extension</i>
 * in its session's {@link CfsFolder}.
 */
public class CfsCapture {

	private final CfsFolder folder;
	private final Path path;

	public CfsCapture(CfsFolder folder, Path path) {
		this.folder = folder;
		this.path = path;
	}

	public CfsFolder getFolder() {
		return folder;
	}

	/**
	 * @return the path of the capture file.
	 */
	public Path getPath() {
		return path;
	}

	/**
	 * @return the file name extension (without the dot), or an empty string if there is none.
	 */
	public String getExtension() {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
