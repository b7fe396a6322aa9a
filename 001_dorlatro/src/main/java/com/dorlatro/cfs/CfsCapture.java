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

	private String getBaseName() {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? name : name.substring(0, dot);
	}

	/**
	 * @return the file name extension (without the dot), or an empty string if there is none.
	 */
	public String getExtension() {
		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	public String getSessionId() {
		return folder.getSessionId();
	}

	/**
	 * @return the source ID of the capture, or null if the file is not named as a capture.
	 */
	public String getSourceId() {
		String base = getBaseName();
		int sep = base.lastIndexOf('_');
		return (sep < 0) ? null : Cfs.decode(base.substring(0, sep));
	}

	/**
	 * @return the ordinal position of the capture, or null if the file is not named as a capture.
	 */
	public Long getOrdinalPosition() {
		String base = getBaseName();
		int sep = base.lastIndexOf('_');
		try {
			return (sep < 0) ? null : Long.valueOf(base.substring(sep + 1));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return path.toString();
	}
}
