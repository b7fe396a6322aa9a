package com.dorlatro.metadata.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataUtility;
import com.dorlatro.metadata.search.MetaDataAttribute;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.metadata.search.MetaDataCriterionGroup;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;

import java.util.Date;

import org.junit.Test;

/** C4: build, validate and XML round trip metadata criteria, apply them in memory, merge sessions. */
public class MetaDataPredicateTest {

    private static SessionMetaData session(String id, long duration, String address) {
        SessionMetaData smd = new SessionMetaData();
        smd.setSessionId(id);
        smd.setStartDateTime(new Date(1_600_000_000_000L));
        smd.setDuration(duration);
        Participant p = new Participant();
        p.setAddress(address);
        p.setOriginator(true);
        p.setJoinDateTime(smd.getStartDateTime());
        smd.getParticipants().add(p);
        return smd;
    }

    @Test
    public void criteriaXmlAndInMemoryFilter() {
        // (duration 2s..10s) OR (participant address like 'sip:bob*')
        MetaDataCriteria c = new MetaDataCriteria();
        c.getCriterionGroupList().add(MetaDataCriteriaUtility.getDurationCriterionGroup(
                MetaDataAttribute.SESSION_DURATION, 2000L, 10000L));
        MetaDataCriterionGroup bob = new MetaDataCriterionGroup(ConjunctionType.OR);
        bob.getCriterionList().add(MetaDataCriteriaUtility.getCriterion(
                MetaDataAttribute.PARTICIPANT_ADDRESS, ComparatorType.PATTERN, "sip:bob*"));
        c.getCriterionGroupList().add(bob);
        assertTrue(MetaDataCriteriaUtility.isValid(c));

        MetaDataCriteria back = MetaDataCriteriaUtility.fromXml(MetaDataCriteriaUtility.toXml(c));
        assertEquals(MetaDataCriteriaUtility.toXml(c), MetaDataCriteriaUtility.toXml(back));
        assertEquals(ConjunctionType.OR, back.getCriterionGroupList().get(1).getConjunction());

        MetaDataPredicate p = new MetaDataPredicate(back);
        assertTrue(p.test(session("a", 5000L, "sip:alice@x")));
        assertFalse(p.test(session("b", 60000L, "sip:alice@x")));
        assertFalse(p.test(session("c", 1000L, "sip:alice@x")));
        assertTrue(p.test(session("d", 60000L, "sip:bob@x")));
        assertTrue(new MetaDataPredicate(MetaDataCriteriaUtility.getCompletedCriteria()).test(session("e", 5000L, "x")));

        // a second group without conjunction is repaired by getValid, an empty one is dropped
        MetaDataCriteria bad = new MetaDataCriteria();
        bad.getCriterionGroupList().add(new MetaDataCriterionGroup());
        bad.getCriterionGroupList().add(MetaDataCriteriaUtility.getDurationCriterionGroup(
                MetaDataAttribute.SESSION_DURATION, 2000L, null));
        assertFalse(MetaDataCriteriaUtility.isValid(bad));
        assertEquals(1, MetaDataCriteriaUtility.getValid(bad).getCount());
        assertNull(MetaDataCriteriaUtility.getCriterion(MetaDataAttribute.TAG_DATA, ComparatorType.IS, (Long) 1L));

        // merging an update fills the missing end and adds the new participant
        SessionMetaData original = session("m", 0L, "sip:alice@x");
        original.setDuration(null);
        SessionMetaData update = session("m", 7000L, "sip:carol@x");
        update.getParticipants().get(0).setJoinDateTime(new Date(1_600_000_001_000L));
        SessionMetaDataUtility.mergeSessionMetaData(original, update);
        assertEquals(Long.valueOf(7000L), original.getDuration());
        assertEquals(2, original.getParticipants().size());
    }

    // C4: a session that started before a search window and ended after it overlaps the window
    @Test
    public void periodCriteriaMatchSessionSpanningWindow() {
        SessionMetaData smd = session("s", 3_600_000L, "sip:alice@x");
        smd.setEndDateTime(new Date(1_600_003_600_000L));
        MetaDataCriteria c = new MetaDataCriteria();
        c.getCriterionGroupList().add(MetaDataCriteriaUtility.getPeriodCriterionGroup(
                MetaDataAttribute.SESSION_START_AT, MetaDataAttribute.SESSION_END_AT,
                new Date(1_600_000_600_000L), new Date(1_600_001_200_000L)));
        assertTrue(new MetaDataPredicate(c).test(smd));
    }
}
