package com.dorlatro.api.media.repository;

import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.CaptureFileType;
import com.dorlatro.metadata.SessionMetaData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Sessions with one WAV capture each, and a fetcher handing out their files, for the repository tests.
 */
class MediaRepositoryTestData implements MediaFileFetcher {

	private final Path dir;

	MediaRepositoryTestData(Path dir) {
		this.dir = dir;
	}

	static SessionMetaData session(String sessionId, long startMs) {
		SessionMetaData smd = new SessionMetaData();
		smd.setSessionId(sessionId);
		smd.setStartDateTime(new Date(startMs));
		smd.setEndDateTime(new Date(startMs + 60000));
		smd.setLocked(false);
		smd.setUnicast(true);
		smd.setMulticast(false);
		smd.setBroadcast(false);
		smd.setEmergency(false);
		Capture c = new Capture();
		c.setSourceId("sip:alice@example.org");
		c.setOrdinalPosition(1L);
		c.setFileType(CaptureFileType.WAV);
		c.setStartDateTime(new Date(startMs));
		c.setEndDateTime(new Date(startMs + 60000));
		c.setSessionMetaData(smd);
		List<Capture> captures = new ArrayList<>();
		captures.add(c);
		smd.setCaptures(captures);
		return smd;
	}

	static byte[] content(SessionMetaData smd) {
		return ("RIFF audio of " + smd.getSessionId()).getBytes();
	}

	@Override
	public Path get(SessionMetaData smd, Capture capture) throws IOException {
		if (capture.getFileType() == CaptureFileType.XML) {
			return null;
		}
		Path p = dir.resolve(smd.getSessionId() + ".wav");
		Files.write(p, content(smd));
		return p;
	}
}
