package com.dorlatro.cfs;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Capture file store: capture files kept over one or more bucket folders.
 * <p>
 * Each bucket holds one folder per session, named after the session ID; the folder holds the
 * session's captures, each named <i>sourceId</i>_<i>ordinalPosition</i>.<i>extension</i> (the
 * session and source IDs URL-encoded, so any ID gives a plain file name).  A new session's
 * captures go to the bucket with the most free space; a session's later captures join its folder.
 */
public class Cfs {

	private static Logger logger = LoggerFactory.getLogger(Cfs.class);

	private final List<CfsBucket> buckets;

	static String encode(String id) {
		try {
			String name = URLEncoder.encode(id, "UTF-8").replace("*", "%2A");
			// "." and ".." would name the bucket or its parent, not a folder of its own
			return (name.equals(".") || name.equals("..")) ? name.replace(".", "%2E") : name;
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String getFileName(String sourceId, long ordinalPosition, String extension) {
		return encode(sourceId) + "_" + ordinalPosition + "." + extension;
	}

	private static String getExtension(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	/**
	 * Opens a capture file store over the given bucket folders.
	 *
	 * @param bucketPaths the bucket folders; each must exist.
	 * @throws IOException if a bucket folder is not an existing folder.
	 */
	public Cfs(Path[] bucketPaths) throws IOException {
		if (bucketPaths == null || bucketPaths.length == 0) {
			throw new IOException("No CFS buckets given");
		}
		List<CfsBucket> list = new ArrayList<>(bucketPaths.length);
		for (Path p : bucketPaths) {
			if (p == null || !Files.isDirectory(p)) {
				throw new IOException("Bad CFS bucket: " + p);
			}
			list.add(new CfsBucket(p.toAbsolutePath()));
		}
		buckets = Collections.unmodifiableList(list);
	}

	private CfsFolder findFolder(String sessionId) {
		String name = encode(sessionId);
		for (CfsBucket b : buckets) {
			Path p = b.getPath().resolve(name);
			if (Files.isDirectory(p, LinkOption.NOFOLLOW_LINKS)) {
				return new CfsFolder(b, p);
			}
		}
		return null;
	}

	private CfsBucket getFreestBucket() throws IOException {
		CfsBucket freest = null;
		long freestSpace = -1;
		for (CfsBucket b : buckets) {
			long space = Files.getFileStore(b.getPath()).getUsableSpace();
			if (space > freestSpace) {
				freest = b;
				freestSpace = space;
			}
		}
		return freest;
	}

	/**
	 * Copies a capture file into the store, replacing the same capture if it is already there.
	 *
	 * @param sessionId the session the capture belongs to.
	 * @param sourceId the source of the capture.
	 * @param ordinalPosition the position of the capture in the session.
	 * @param file the capture file; its extension is kept.
	 * @return the capture in the store.
	 * @throws IOException if the file cannot be copied.
	 */
	public synchronized CfsCapture add(String sessionId, String sourceId, long ordinalPosition, Path file) throws IOException {
		CfsFolder folder = findFolder(sessionId);
		if (folder == null) {
			CfsBucket b = getFreestBucket();
			folder = new CfsFolder(b, Files.createDirectories(b.getPath().resolve(encode(sessionId))));
		}
		Path target = folder.getPath().resolve(getFileName(sourceId, ordinalPosition, getExtension(file)));
		Path part = folder.getPath().resolve(target.getFileName() + ".part");
		Files.copy(file, part, StandardCopyOption.REPLACE_EXISTING);
		Files.move(part, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		logger.debug("Added capture " + target);
		return new CfsCapture(folder, target);
	}

	/**
	 * @return the capture, or null if the store does not hold it.
	 */
	public CfsCapture get(String sessionId, String sourceId, long ordinalPosition, String extension) throws IOException {
		CfsFolder folder = findFolder(sessionId);
		if (folder == null) {
			return null;
		}
		Path p = folder.getPath().resolve(getFileName(sourceId, ordinalPosition, extension));
		return Files.isRegularFile(p) ? new CfsCapture(folder, p) : null;
	}

	/**
	 * Removes a capture; the session folder goes with its last capture.
	 *
	 * @throws IOException if the store does not hold the capture or it cannot be removed.
	 */
	public synchronized void remove(String sessionId, String sourceId, long ordinalPosition, String extension) throws IOException {
		CfsCapture c = get(sessionId, sourceId, ordinalPosition, extension);
		if (c == null) {
			throw new IOException("No such capture: " + sessionId + "/" + sourceId + "_" + ordinalPosition + "." + extension);
		}
		Files.delete(c.getPath());
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(c.getFolder().getPath())) {
			if (!ds.iterator().hasNext()) {
				Files.delete(c.getFolder().getPath());
			}
		}
	}

	/**
	 * @return the total and free space of the file systems holding the buckets, each file system counted once.
	 */
	public CfsOccupancy getOccupancy() throws IOException {
		Set<FileStore> stores = new HashSet<>();
		long total = 0;
		long free = 0;
		for (CfsBucket b : buckets) {
			FileStore fs = Files.getFileStore(b.getPath());
			if (stores.add(fs)) {
				total += fs.getTotalSpace();
				free += fs.getUsableSpace();
			}
		}
		return new CfsOccupancy(total, free);
	}

	private static List<Path> list(Path dir) throws IOException {
		List<Path> l = new ArrayList<>();
		try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
			for (Path p : ds) {
				l.add(p);
			}
		}
		Collections.sort(l);
		return l;
	}

	/**
	 * Walks over all buckets, session folders and captures, in name order.
	 *
	 * @param visitor the visitor; TERMINATE ends the walk, SKIP_SUBTREE skips a bucket's or folder's
	 *        content, SKIP_SIBLINGS the rest of its bucket or folder.
	 * @throws IOException if the visitor throws it.
	 */
	public void walk(CfsVisitor visitor) throws IOException {
		for (CfsBucket b : buckets) {
			FileVisitResult r = visitor.preVisitBucket(b);
			if (r == FileVisitResult.TERMINATE) {
				return;
			}
			IOException bucketError = null;
			if (r == FileVisitResult.CONTINUE) {
				List<Path> folders = null;
				try {
					folders = list(b.getPath());
				} catch (IOException e) {
					bucketError = e;
				}
				if (folders != null) {
					r = walkFolders(visitor, b, folders);
					if (r == FileVisitResult.TERMINATE) {
						return;
					}
				}
			}
			if (visitor.postVisitBucket(b, bucketError) == FileVisitResult.TERMINATE) {
				return;
			}
		}
	}

	private FileVisitResult walkFolders(CfsVisitor visitor, CfsBucket b, List<Path> folders) throws IOException {
		for (Path fp : folders) {
			BasicFileAttributes fa = Files.readAttributes(fp, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
			if (!fa.isDirectory()) {
				continue;
			}
			CfsFolder f = new CfsFolder(b, fp);
			FileVisitResult r = visitor.preVisitFolder(f, fa);
			if (r == FileVisitResult.TERMINATE || r == FileVisitResult.SKIP_SIBLINGS) {
				return r;
			}
			IOException folderError = null;
			if (r == FileVisitResult.CONTINUE) {
				List<Path> files = null;
				try {
					files = list(fp);
				} catch (IOException e) {
					folderError = e;
				}
				if (files != null) {
					for (Path cp : files) {
						if (cp.getFileName().toString().endsWith(".part")) {
							continue;
						}
						CfsCapture c = new CfsCapture(f, cp);
						try {
							BasicFileAttributes ca = Files.readAttributes(cp, BasicFileAttributes.class);
							if (!ca.isRegularFile()) {
								continue;
							}
							r = visitor.visitCapture(c, ca);
						} catch (IOException e) {
							r = visitor.visitCaptureFailed(c, e);
						}
						if (r == FileVisitResult.TERMINATE) {
							return r;
						}
						if (r == FileVisitResult.SKIP_SIBLINGS) {
							break;
						}
					}
				}
			}
			r = visitor.postVisitFolder(f, folderError);
			if (r == FileVisitResult.TERMINATE || r == FileVisitResult.SKIP_SIBLINGS) {
				return r;
			}
		}
		return FileVisitResult.CONTINUE;
	}
}
