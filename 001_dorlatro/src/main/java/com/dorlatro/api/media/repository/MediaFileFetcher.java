package com.dorlatro.api.media.repository;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.SessionMetaData;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Specifies the interface for objects responsible for fetching all media file (i.e. recordings) belonging to one session.
 */
public interface MediaFileFetcher {
	/**
	 * Retrieves the recording identified by <code>capture</code> belonging to the session described by <code>smd</code>.
	 * 
	 * @param smd the meta data describing a recording session.
	 * @param capture the identifier of the requested recording (one out of meta data provided).
	 * 
	 * @return the absolute path to the requested  recording file.
	 * 
	 * @throws IOException if the recording cannot be accessed or fetched.
	 */
	public Path get(SessionMetaData smd, Capture capture) throws IOException;
	
}
