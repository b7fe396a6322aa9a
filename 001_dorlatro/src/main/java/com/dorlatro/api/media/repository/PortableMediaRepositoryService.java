package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.DerbyDB;
import com.dorlatro.db.GenericDB;
import com.dorlatro.util.FileUtility;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * Provides access to media repository meta data and recordings with data stored
 * on a local drive.
 * 
 */
public class PortableMediaRepositoryService extends
		GenericMediaRepositoryService {
	public static final String PU_NAME = "MetaDataDB";

	private static final String DB_NAME = "MetaDataDB";

	private static final String DB_USER = "trvr_portable";

	private static final String DB_PASSWORD = "CHANGE_ME";

	public static final String DEFAULT_MD_FOLDER = "metadata";

	public static final String DEFAULT_CFS_FOLDER = "cfs";

	private Path mdBasePath;

	private Path cfsBasePath;

	@Override
	protected MediaRepositoryDbFactory dbFactory() {
		return new MediaRepositoryDbFactory() {

			@Override
			public GenericDB getDb() {
				Map<String, Object> emfProperties = new HashMap<>();
				emfProperties.put("openjpa.jdbc.DBDictionary",
						"com.dorlatro.db.DerbyDBDictionary");

				// The anonymous subclass points the Derby database directory at mdBasePath, which
				// both constructors require to exist, so the database files live under the
				// caller's metadata folder.
				GenericDB db = new DerbyDB(DB_NAME, emfProperties) {
					@Override
					protected String getDbDir() {
						// The field is read each time getDbDir is called, not when the factory is
						// created.
						return mdBasePath.toString();
					}
				};
				db.open(DB_NAME, DB_USER, DB_PASSWORD);
				return db;
			}

		};
	}

	@Override
	protected MediaRepositoryCfsFactory cfsFactory() {
		return new MediaRepositoryCfsFactory() {

			@Override
			public Cfs getCfs() {
				// A single bucket: all recordings are stored under cfsBasePath.
				Path[] bucketPaths = new Path[] { cfsBasePath };
				try {
					return new Cfs(bucketPaths);
				} catch (IOException e) {
					return null;
				}
			}

		};
	}

	@Override
	protected DBOccupancy dbOccupancy() {
		DBOccupancy occupancy = new DBOccupancy();
		try {
			occupancy.setTotalRecords(this.count());
			// The capacity is a fixed one million records, whatever the free disk space.
			occupancy.setMaxRecords(1000000L);
		} catch (MediaRepositoryException ex) {
		}
		return occupancy;
	}

	/**
	 * Provide access to a single local drive media repository.
	 * 
	 * @param mdBasePath
	 *            Path to the directory where the meta data database is stored
	 *            locally.
	 * @param cfsBasePath
	 *            Path to where recordings are stored locally.
	 */
	public PortableMediaRepositoryService(String mdBasePath, String cfsBasePath) {
		// Null and empty strings are rejected before conversion, so the message shows the raw
		// argument.
		if (mdBasePath == null || mdBasePath.isEmpty()) {
			throw new IllegalArgumentException("Bad meta data path: "
					+ mdBasePath);
		}

		try {
			URI uri = FileUtility.getUri(mdBasePath);
			// Paths.get(URI) only accepts a URI whose scheme has an installed file system
			// provider, such as file.
			this.mdBasePath = Paths.get(uri);
			// With NOFOLLOW_LINKS a symbolic link counts as existing even when its target is gone.
			if (!Files.exists(this.mdBasePath, LinkOption.NOFOLLOW_LINKS)) {
				throw new IllegalArgumentException("Bad meta data path: "
						+ this.mdBasePath.toAbsolutePath());
			}
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException("Bad meta data path: "
					+ mdBasePath, ex);
		}

		if (cfsBasePath == null || cfsBasePath.isEmpty()) {
			throw new IllegalArgumentException("Bad CFS path: " + cfsBasePath);
		}

		try {
			URI uri = FileUtility.getUri(cfsBasePath);
			this.cfsBasePath = Paths.get(uri);
			if (!Files.exists(this.cfsBasePath, LinkOption.NOFOLLOW_LINKS)) {
				throw new IllegalArgumentException("Bad CFS path: "
						+ this.cfsBasePath.toAbsolutePath());
			}
		} catch (URISyntaxException ex) {
			throw new IllegalArgumentException("Bad CFS path: " + cfsBasePath,
					ex);
		}
	}

	/**
	 * Provide access to a single local drive media repository.
	 * 
	 * @param mdBasePath
	 *            Path to the directory where the meta data database is stored
	 *            locally.
	 * @param cfsBasePath
	 *            Path to where recordings are stored locally.
	 */
	public PortableMediaRepositoryService(Path mdBasePath, Path cfsBasePath) {
		// Same rules as the String constructor, applied to ready-made paths. Both paths are
		// checked before either field is set.
		if (mdBasePath == null
				|| !Files.exists(mdBasePath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IllegalArgumentException("Bad meta data path: "
					+ (mdBasePath == null ? null : mdBasePath.toAbsolutePath()));
		}

		if (cfsBasePath == null
				|| !Files.exists(cfsBasePath, LinkOption.NOFOLLOW_LINKS)) {
			throw new IllegalArgumentException("Bad CFS path: "
					+ (cfsBasePath == null ? null : cfsBasePath.toAbsolutePath()));
		}

		this.mdBasePath = mdBasePath;
		this.cfsBasePath = cfsBasePath;
	}
}
