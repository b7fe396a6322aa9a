package com.dorlatro.api.media.repository;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.cfs.Cfs;
import com.dorlatro.cfs.CfsCapture;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.DataType;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.search.MetaDataAttribute;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.Page;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * R2: local media repository on Derby plus a file store: add, page, fetch, lock, tag, remove, migrate.
 */
public class PortableMediaRepositoryServiceTest {

	private Path tmp;
	private PortableMediaRepositoryService repoA;
	private PortableMediaRepositoryService repoB;

	private PortableMediaRepositoryService open(String name) throws Exception {
		Path md = Files.createDirectories(tmp.resolve(name).resolve("metadata"));
		Path cfs = Files.createDirectories(tmp.resolve(name).resolve("cfs"));
		PortableMediaRepositoryService repo = new PortableMediaRepositoryService(md, cfs);
		repo.open();
		return repo;
	}

	@Before
	public void setUp() throws Exception {
		tmp = Files.createTempDirectory("medrepo");
	}

	@After
	public void tearDown() throws Exception {
		if (repoA != null) repoA.close();
		if (repoB != null) repoB.close();
		try (Stream<Path> s = Files.walk(tmp)) {
			s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		}
	}

	private static MetaDataCriteria lockedCriteria() {
		MetaDataCriterionGroup g = new MetaDataCriterionGroup();
		g.getCriterionList().add(MetaDataCriteriaUtility.getCriterion(MetaDataAttribute.SESSION_LOCKED, ComparatorType.IS, Boolean.TRUE));
		MetaDataCriteria c = new MetaDataCriteria();
		c.getCriterionGroupList().add(g);
		return c;
	}

	/** R2 */
	@Test
	public void addPageFetchLockTagRemoveMigrate() throws Exception {
		MediaRepositoryTestData source = new MediaRepositoryTestData(Files.createDirectories(tmp.resolve("source")));
		repoA = open("a");
		long t0 = System.currentTimeMillis() - 3600000;
		for (int i = 0; i < 3; i++) {
			repoA.add(source, MediaRepositoryTestData.session("session-" + i, t0 + i * 60000));
		}
		assertEquals(3, repoA.count());

		Page<SessionMetaData> page = repoA.get(1, 2);
		assertEquals(3, page.getItemsAvailable());
		assertEquals(2, page.getPageItems().size());
		SessionMetaData newest = page.getPageItems().get(0);
		assertEquals("session-2", newest.getSessionId());
		assertArrayEquals(MediaRepositoryTestData.content(newest), Files.readAllBytes(repoA.get(newest, newest.getCaptures().get(0))));

		repoA.setLock(newest, true);
		assertTrue(repoA.refresh(newest).getLocked());
		assertEquals(1, repoA.count(lockedCriteria()));

		DataTag tag = new DataTag();
		tag.setDataType(DataType.NOTE);
		tag.setData("checked by QA");
		tag.setTagDateTime(new Date());
		repoA.addTag(repoA.refresh(newest), tag);
		SessionMetaData tagged = repoA.refresh(newest);
		assertEquals(1, tagged.getDataTags().size());
		assertEquals("checked by QA", tagged.getDataTags().get(0).getData());

		SessionMetaData oldest = repoA.get(2, 2).getPageItems().get(0);
		assertEquals("session-0", oldest.getSessionId());
		repoA.remove(oldest);
		assertEquals(2, repoA.count());
		assertNull(repoA.fetcher().get(oldest, oldest.getCaptures().get(0)));

		repoB = open("b");
		repoB.add(repoA);
		assertEquals(2, repoB.count());
		for (SessionMetaData smd : repoB.iterable()) {
			assertArrayEquals(MediaRepositoryTestData.content(smd), Files.readAllBytes(repoB.get(smd, smd.getCaptures().get(0))));
		}
		assertEquals(1, repoB.count(lockedCriteria()));
	}

	/** A session ID of dots gets its own folder in the bucket, which goes with its last capture */
	@Test
	public void dotSessionIdKeepsToItsFolder() throws Exception {
		Path bucket = Files.createDirectories(tmp.resolve("bucket"));
		Cfs cfs = new Cfs(new Path[] { bucket });
		CfsCapture c = cfs.add(".", "radio-1", 0, Files.write(tmp.resolve("clip.wav"), new byte[] { 1, 2 }));
		assertEquals(bucket, c.getPath().normalize().getParent().getParent());
		cfs.remove(".", "radio-1", 0, "wav");
		assertTrue(Files.isDirectory(bucket));
		assertEquals(0, bucket.toFile().list().length);
	}
}
