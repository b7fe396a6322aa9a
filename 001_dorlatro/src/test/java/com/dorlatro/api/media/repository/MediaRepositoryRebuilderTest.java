package com.dorlatro.api.media.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.file.TrcxFileUtility;
import com.dorlatro.media.DataCodecType;
import com.dorlatro.media.DataMediaFormat;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * R3: the meta data DB is rebuilt from the XML and TRCX captures in the file store.
 */
public class MediaRepositoryRebuilderTest {

	private Path tmp;
	private Path md;
	private Path cfsDir;
	private Cfs cfs;
	private PortableMediaRepositoryService repo;

	/** An empty meta data folder and file store for each case */
	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("rebuild");
		md = Files.createDirectories(tmp.resolve("metadata"));
		cfsDir = Files.createDirectories(tmp.resolve("cfs"));
		cfs = new Cfs(new Path[] { cfsDir });
	}

	@After
	public void tearDown() throws Exception {
		if (repo != null) repo.close();
		try (Stream<Path> s = Files.walk(tmp)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static void record(DataOutputStream out, int type, byte[] payload) throws IOException {
		out.write(type);
		out.writeInt(7);
		out.writeInt(payload.length);
		out.write(payload);
	}

	private static void writeTrcx(Path p, SessionMetaData smd) throws Exception {
		DataMediaFormat format = new DataMediaFormat();
		format.codecType = DataCodecType.XML;
		try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(p))) {
			out.write(TrcxFileUtility.MAGIC);
			out.writeInt(TrcxFileUtility.VERSION);
			record(out, TrcxFileUtility.RECORD_DATA_STREAM_START, format.toByteArray());
			byte[] xml = SessionMetaDataXmlUtility.toXmlBytes(smd);
			byte[] packet = new byte[8 + xml.length];
			System.arraycopy(xml, 0, packet, 8, xml.length);
			record(out, TrcxFileUtility.RECORD_DATA_PACKET, packet);
		}
	}

	/** R3 */
	@Test
	public void rebuildFromXmlAndTrcxCaptures() throws Exception {
		long t0 = System.currentTimeMillis() - 3600000;

		SessionMetaData xmlSession = MediaRepositoryTestData.session("xml-session", t0);
		Path xml = tmp.resolve("s.xml");
		SessionMetaDataXmlUtility.toXmlFile(xmlSession, xml);
		cfs.add("xml-session", "mediaRepo", t0, xml);

		SessionMetaData trcxSession = MediaRepositoryTestData.session("trcx-session", t0 + 60000);
		Path trcx = tmp.resolve("s.trcx");
		writeTrcx(trcx, trcxSession);
		cfs.add("trcx-session", "sip:bob@example.org", 1, trcx);

		Path corrupt = tmp.resolve("c.trcx");
		Files.write(corrupt, "not a capture".getBytes());
		cfs.add("broken-session", "sip:bob@example.org", 1, corrupt);

		final List<Path> failed = new ArrayList<>();
		final long[] progress = new long[3];
		final MediaRepositoryException[] errors = new MediaRepositoryException[1];
		repo = new PortableMediaRepositoryService(md, cfsDir);
		repo.rebuild(new MediaRepositoryRebuildListener() {
			public void cleanupStarted() {}
			public void cleanupProgress(long successCount, long pageCount) {}
			public void cleanupCompleted(boolean cancelled, MediaRepositoryException error) { errors[0] = error; }
			public void rebuildStarted() {}
			public void rebuildProgress(long successCount, long failureCount, long captureCount) {
				progress[0] = successCount; progress[1] = failureCount; progress[2] = captureCount;
			}
			public void rebuildProgress(Path capture, MediaRepositoryException error) { failed.add(capture); }
			public void rebuildCompleted(boolean cancelled, MediaRepositoryException error) { if (errors[0] == null) errors[0] = error; }
		}, new Date());

		assertNull(errors[0]);
		assertEquals(2, progress[0]);
		assertEquals(1, progress[1]);
		assertEquals(3, progress[2]);
		assertEquals(1, failed.size());
		assertEquals(cfs.get("broken-session", "sip:bob@example.org", 1, "trcx").getPath(), failed.get(0));

		repo.open();
		assertEquals(2, repo.count());
		Set<String> ids = new HashSet<>();
		for (SessionMetaData smd : repo.iterable()) {
			ids.add(smd.getSessionId());
			assertEquals(1, smd.getCaptures().size());
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList("xml-session", "trcx-session")), ids);
		assertFalse(repo.get(1, 10).getPageItems().isEmpty());
	}

	/** R3: an XML capture whose session started after the cutoff is not added back */
	@Test
	public void rebuildSkipsXmlCaptureStartedAfterCutoff() throws Exception {
		long t0 = System.currentTimeMillis() - 3600000;
		long t1 = t0 + 1800000;

		Path before = tmp.resolve("before.xml");
		SessionMetaDataXmlUtility.toXmlFile(MediaRepositoryTestData.session("before-cutoff", t0), before);
		cfs.add("before-cutoff", "mediaRepo", t0, before);
		Path after = tmp.resolve("after.xml");
		SessionMetaDataXmlUtility.toXmlFile(MediaRepositoryTestData.session("after-cutoff", t1), after);
		cfs.add("after-cutoff", "mediaRepo", t1, after);

		repo = new PortableMediaRepositoryService(md, cfsDir);
		repo.rebuild(new MediaRepositoryRebuildListener() {
			public void cleanupStarted() {}
			public void cleanupProgress(long successCount, long pageCount) {}
			public void cleanupCompleted(boolean cancelled, MediaRepositoryException error) {}
			public void rebuildStarted() {}
			public void rebuildProgress(long successCount, long failureCount, long captureCount) {}
			public void rebuildProgress(Path capture, MediaRepositoryException error) {}
			public void rebuildCompleted(boolean cancelled, MediaRepositoryException error) {}
		}, new Date(t0 + 600000));

		repo.open();
		assertEquals(1, repo.count());
		assertEquals("before-cutoff", repo.get(1, 10).getPageItems().get(0).getSessionId());
	}
}
