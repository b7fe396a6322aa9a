package com.dorlatro.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.db.GenericDB;
import com.dorlatro.db.GenericDBFactory;
import com.dorlatro.metadata.search.MetaDataAttribute;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.Page;
import com.dorlatro.util.Pair;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;

import javax.persistence.EntityManager;

import org.junit.After;
import org.junit.Test;

/** C2: store, find, page, lock and tag session metadata in a local H2 metadata DB. */
public class SessionMetaDataPersistenceServiceTest {

    private Path dir;
    private GenericDB db;

    @After
    public void tearDown() throws Exception {
        if (db != null) db.close();
        if (dir != null) Files.walk(dir).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    private static SessionMetaData session(int i, String address) {
        SessionMetaData smd = new SessionMetaData();
        smd.setSessionId("s" + i);
        smd.setStartDateTime(new Date(1_600_000_000_000L + i * 60_000L));
        smd.setEndReason(SessionEndReason.NORMAL);
        smd.setUnicast(Boolean.TRUE);
        smd.setMulticast(Boolean.FALSE);
        smd.setBroadcast(Boolean.FALSE);
        smd.setEmergency(Boolean.FALSE);
        Participant p = new Participant();
        p.setAddress(address);
        p.setDisplayName("name" + i);
        p.setOriginator(Boolean.TRUE);
        p.setAsserted(Boolean.FALSE);
        p.setJoinDateTime(smd.getStartDateTime());
        smd.getParticipants().add(p);
        return smd;
    }

    private static MetaDataCriteria criteria(MetaDataAttribute a, Object v) {
        MetaDataCriterionGroup g = new MetaDataCriterionGroup();
        g.getCriterionList().add(v instanceof Boolean
                ? MetaDataCriteriaUtility.getCriterion(a, ComparatorType.IS, (Boolean) v)
                : MetaDataCriteriaUtility.getCriterion(a, ComparatorType.IS, (String) v));
        MetaDataCriteria c = new MetaDataCriteria();
        c.getCriterionGroupList().add(g);
        return c;
    }

    @Test
    public void storeFindPageLockTag() throws Exception {
        dir = Files.createTempDirectory("c2");
        db = new GenericDBFactory().getDb("MetaDataDB", URI.create("jdbc:h2:" + dir.toUri().getPath() + "md"), "sa", "sa");
        EntityManager em = db.createEntityManager();
        SessionMetaDataPersistenceService ps = new SessionMetaDataPersistenceService(em);

        SessionMetaData first = ps.create(session(0, "alice"));
        ps.create(session(1, "bob"));
        ps.create(session(2, "alice"));
        assertEquals(3, ps.count());
        assertEquals("s0", ps.get(first.getId()).getSessionId());

        Page<SessionMetaData> page = ps.getLifo(1, 2);
        assertEquals(2, page.getPagesAvailable());
        assertEquals("s2", page.getPageItems().get(0).getSessionId());
        page = ps.getFifo(1, 10, criteria(MetaDataAttribute.PARTICIPANT_ADDRESS, "alice"));
        assertEquals(2, page.getItemsAvailable());
        assertEquals("s0", page.getPageItems().get(0).getSessionId());

        ps.setLockFlag(first, true);
        assertEquals(1, ps.get(1, 10, criteria(MetaDataAttribute.SESSION_LOCKED, Boolean.TRUE)).getItemsAvailable());

        DataTag tag = new DataTag();
        tag.setDataType(DataType.NOTE);
        tag.setData("first note");
        tag.setTagDateTime(new Date(1_600_000_010_000L));
        Pair<SessionMetaData, DataTag> added = ps.addTag(first, tag);
        assertEquals(1, ps.get(1, 10, criteria(MetaDataAttribute.TAG_DATA, "first note")).getItemsAvailable());
        added.getSecond().setData("changed");
        ps.updateTag(first, added.getSecond());
        assertEquals("changed", ps.get(first.getId()).getDataTags().get(0).getData());

        DataTag missing = new DataTag();
        missing.setId(-1L);
        assertNull(ps.updateTag(first, missing));
        assertTrue(ps.removeTag(first, missing).getDataTags().size() == 1);
        assertTrue(ps.removeTag(first, added.getSecond()).getDataTags().isEmpty());
        ps.remove(first.getId());
        assertEquals(2, ps.count());
    }
}
