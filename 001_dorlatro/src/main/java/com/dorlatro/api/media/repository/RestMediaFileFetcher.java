/*
 * Resolves a capture to a local file through the shared CfsCache, keyed by session id, source id,
 * ordinal position and file extension, and downloads through the REST client only when the cache
 * has no entry.
 */
package com.dorlatro.api.media.repository;

import com.dorlatro.api.cfs.rest.CfsRestApiClient;
import com.dorlatro.cfs.CfsCache;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.util.FileUtility;

import java.io.IOException;
import java.nio.file.Path;

/**
 * 
 * Fetches media files from a file repository accessed through a REST client.
 * 
 */
class RestMediaFileFetcher implements MediaFileFetcher {

	private CfsRestApiClient cfsClient;

	public RestMediaFileFetcher(CfsRestApiClient cfsClient) {
		this.cfsClient = cfsClient;
	}

	@Override
	public Path get(SessionMetaData smd, Capture capture) throws IOException {
		Path path = CfsCache.getInstance().get(smd.getSessionId(),
				capture.getSourceId(), capture.getOrdinalPosition(),
				capture.getFileType().getExtension());
		// A null from the cache counts as a miss. The download is added to the cache, then the
		// downloaded file is deleted, so the caller gets the cached path. A null download leaves
		// the result null.
		if (path == null) {
			Path remotePath = cfsClient.get(smd.getSessionId(),
					capture.getSourceId(), capture.getOrdinalPosition(),
					capture.getFileType().getExtension());
			if (remotePath != null) {
				path = CfsCache.getInstance().add(smd.getSessionId(),
						capture.getSourceId(), capture.getOrdinalPosition(),
						remotePath);
				FileUtility.deleteFile(remotePath);
			}
		}
		return path;
	}

}
