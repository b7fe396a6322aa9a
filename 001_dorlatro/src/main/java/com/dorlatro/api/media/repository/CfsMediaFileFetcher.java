package com.dorlatro.api.media.repository;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.cfs.CfsCache;
import com.dorlatro.cfs.CfsCapture;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.SessionMetaData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Implements a media file fetcher for CFS meta data.
 */
class CfsMediaFileFetcher implements MediaFileFetcher {
	/**
	 * The CFS handle.
	 */
	private Cfs cfs;
	
	/**
	 * Is true if files are added to the local cache, if it is enabled in general.
	 */
	private boolean useCache;
	
	public CfsMediaFileFetcher(Cfs cfs) {
		this(cfs, false);
	}
	
	public CfsMediaFileFetcher(Cfs cfs, boolean useCache) {
		this.cfs = cfs;
		this.useCache = useCache;
	}
	
	@Override
	public Path get(SessionMetaData smd, Capture capture) throws IOException {
		// The local cache is consulted only when useCache is set; a miss, or a disabled cache,
		// falls through to the CFS lookup.
		Path p = null;
		if(useCache) {
			p = CfsCache.getInstance().get(smd.getSessionId(), capture.getSourceId(), capture.getOrdinalPosition(), capture.getFileType().getExtension());
		}
		if(p == null) {
			CfsCapture c = cfs.get(smd.getSessionId(), capture.getSourceId(), capture.getOrdinalPosition(), capture.getFileType().getExtension());
			if(c == null) {
				// Returns null when the CFS holds no such capture; callers must handle a null
				// path.
				return null;
			}
			Path rp = c.getPath();
			// On a cache miss the CFS file is added to the cache and the cached path is returned
			// instead of the CFS one.
			if(useCache) {
				p = CfsCache.getInstance().add(smd.getSessionId(), capture.getSourceId(),  capture.getOrdinalPosition(), rp);
			} else {
				p = rp;
			}
		}
		return p;
	}
	
}
