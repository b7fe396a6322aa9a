package com.dorlatro.api.media.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.cfs.rest.CfsRestApiClient;
import com.dorlatro.cfs.CfsCache;
import com.dorlatro.metadata.Capture;
import com.dorlatro.metadata.CaptureFileType;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.DataType;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.search.MetaDataAttribute;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.Page;
import com.dorlatro.stubs.servers.CfsRestServer;
import com.dorlatro.stubs.servers.MetaDataRestServer;

import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * R4: the remote media repository (RestMediaRepositoryService over MetaDataRestApiClient and
 * CfsRestApiClient) against the meta data and CFS REST stand-ins on 127.0.0.1.
 */
public class RestMediaRepositoryServiceTest {

	private Path tmp;
	private MetaDataRestServer mdServer;
	private CfsRestServer cfsServer;
	private RestMediaRepositoryService repo;
	private String cfsAddress;

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static byte[] content(SessionMetaData smd) {
		return ("RIFF audio of " + smd.getSessionId()).getBytes();
	}

	private static SessionMetaData session(String sessionId, long startMs) {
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
		smd.setCaptures(new java.util.ArrayList<>(Collections.singletonList(c)));
		return smd;
	}

	private static MetaDataCriteria lockedCriteria() {
		MetaDataCriterionGroup g = new MetaDataCriterionGroup();
		g.getCriterionList().add(MetaDataCriteriaUtility.getCriterion(MetaDataAttribute.SESSION_LOCKED, ComparatorType.IS, Boolean.TRUE));
		MetaDataCriteria c = new MetaDataCriteria();
		c.getCriterionGroupList().add(g);
		return c;
	}

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("r4");
		System.setProperty(CfsCache.PROP_CACHE_DIR, tmp.resolve("cache").toString());
		mdServer = new MetaDataRestServer(URI.create("jdbc:h2:" + tmp.resolve("md").resolve("metadata")));
		cfsServer = new CfsRestServer(tmp.resolve("cfs"));
		cfsAddress = cfsServer.start(freePort());
		repo = new RestMediaRepositoryService(mdServer.start(freePort()), cfsAddress);
		repo.open();
	}

	@After
	public void tearDown() throws Exception {
		repo.close();
		mdServer.stop();
		cfsServer.stop();
		try (Stream<Path> s = Files.walk(tmp)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	/** R4 */
	@Test
	public void addPageCountFetchLockTagRemove() throws Exception {
		Path source = Files.createDirectories(tmp.resolve("source"));
		MediaFileFetcher fetcher = (smd, capture) -> {
			if (capture.getFileType() == CaptureFileType.XML) {
				return null;
			}
			return Files.write(source.resolve(smd.getSessionId() + ".wav"), content(smd));
		};
		long t0 = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 3; i++) {
			repo.add(fetcher, session("session-" + i, t0 + i * 60000));
		}
		assertEquals(3, repo.count());

		Page<SessionMetaData> page = repo.get(1, 2);
		assertEquals(3, page.getItemsAvailable());
		assertEquals(2, page.getPageItems().size());
		SessionMetaData newest = page.getPageItems().get(0);
		assertEquals("session-2", newest.getSessionId());
		assertArrayEquals(content(newest), Files.readAllBytes(repo.get(newest, newest.getCaptures().get(0))));

		assertEquals(0, repo.count(lockedCriteria()));
		repo.setLock(newest, true);
		Page<SessionMetaData> locked = repo.get(1, 10, lockedCriteria());
		assertEquals(1, locked.getItemsAvailable());
		assertEquals("session-2", locked.getPageItems().get(0).getSessionId());

		DataTag tag = new DataTag();
		tag.setDataType(DataType.NOTE);
		tag.setData("checked by QA");
		tag.setTagDateTime(new Date());
		repo.addTag(newest, tag);
		SessionMetaData tagged = repo.refresh(newest);
		assertEquals(1, tagged.getDataTags().size());
		assertEquals("checked by QA", tagged.getDataTags().get(0).getData());
		repo.removeTag(tagged, tagged.getDataTags().get(0));
		assertTrue(repo.refresh(newest).getDataTags().isEmpty());

		SessionMetaData oldest = repo.get(2, 2).getPageItems().get(0);
		assertEquals("session-0", oldest.getSessionId());
		repo.remove(oldest);
		assertEquals(2, repo.count());
		assertNull(repo.refresh(oldest));
		CfsRestApiClient cfs = new CfsRestApiClient(cfsAddress);
		assertNull(cfs.get("session-0", "sip:alice@example.org", 1, "wav"));
		cfs.close();
	}
}
