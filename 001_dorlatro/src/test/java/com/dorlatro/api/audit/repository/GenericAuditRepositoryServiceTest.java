package com.dorlatro.api.audit.repository;

import static org.junit.Assert.assertEquals;

import com.dorlatro.audit.AuditActionData;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.audit.search.AuditEventAttribute;
import com.dorlatro.audit.search.AuditEventCategoryCriterion;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.audit.search.AuditEventCriterionGroup;
import com.dorlatro.audit.search.AuditEventStringCriterion;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.GenericDBFactory;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Page;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** C1: store, find, page, count and delete audit events in an H2 audit DB. */
public class GenericAuditRepositoryServiceTest {

    private GenericAuditRepositoryService rs = new GenericAuditRepositoryService() {
        @Override
        protected AuditRepositoryDbFactory dbFactory() {
            return () -> {
                try {
                    return new GenericDBFactory().getDb("AuditDB",
                            URI.create("jdbc:h2:mem:c1audit;DB_CLOSE_DELAY=-1"), "sa", "sa");
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            };
        }

        @Override
        protected DBOccupancy dbOccupancy() {
            return null;
        }
    };

    @After
    public void tearDown() {
        rs.close();
    }

    private static AuditEvent event(int i, AuditEventCategory c) {
        AuditEvent ae = new AuditEvent();
        ae.setEventCategory(c);
        ae.setEventPriority(AuditEventPriority.LOW);
        ae.setEventSource("src" + i);
        ae.setEventActor("actor");
        ae.setEventAction("action" + i);
        ae.setActionSubject("subject");
        ae.setEventDateTime(new Date(1_000_000L * (i + 1)));
        return ae;
    }

    @Test
    public void storeFindPageCountDelete() throws Exception {
        rs.open();
        for (int i = 0; i < 5; i++) {
            rs.add(event(i, i % 2 == 0 ? AuditEventCategory.INFO : AuditEventCategory.WARN));
        }
        assertEquals(5, rs.count());

        // LIFO pages of 2: newest first, last page holds the oldest
        Page<AuditEvent> p = rs.get(1, 2, AuditEventOrder.LIFO);
        assertEquals(5, p.getItemsAvailable());
        assertEquals(3, p.getPagesAvailable());
        assertEquals("action4", p.getPageItems().get(0).getEventAction());
        AuditRepositoryPager pager = new AuditRepositoryPager(rs);
        pager.setItemsPerPage(2);
        pager.getFirstPage();
        pager.getNextPage();
        List<AuditEvent> last = pager.getNextPage();
        assertEquals(3, pager.getPageNumber());
        assertEquals("action0", last.get(0).getEventAction());

        // WARN and action like action3
        AuditEventCriterionGroup g = new AuditEventCriterionGroup();
        g.getCriterionList().add(new AuditEventCategoryCriterion(AuditEventAttribute.AUDIT_EVENT_CATEGORY,
                ComparatorType.IS, AuditEventCategory.WARN));
        g.getCriterionList().add(new AuditEventStringCriterion(ConjunctionType.AND,
                AuditEventAttribute.AUDIT_EVENT_ACTION, ComparatorType.PATTERN, "*3"));
        AuditEventCriteria warn3 = new AuditEventCriteria();
        warn3.getCriterionGroupList().add(g);
        p = rs.get(1, 10, AuditEventOrder.FIFO, warn3);
        assertEquals(1, p.getItemsAvailable());
        assertEquals("src3", p.getPageItems().get(0).getEventSource());
        assertEquals(1, rs.count(warn3));

        // iterate FIFO and delete the WARN events
        List<String> actions = new ArrayList<>();
        for (AuditEvent ae : rs.iterable(AuditEventOrder.FIFO)) {
            actions.add(ae.getEventAction());
        }
        assertEquals("[action0, action1, action2, action3, action4]", actions.toString());
        AuditEventCriteria warn = new AuditEventCriteria();
        warn.getCriterionGroupList().add(new AuditEventCriterionGroup());
        warn.getCriterionGroupList().get(0).getCriterionList().add(new AuditEventCategoryCriterion(
                AuditEventAttribute.AUDIT_EVENT_CATEGORY, ComparatorType.IS, AuditEventCategory.WARN));
        rs.remove(warn);
        assertEquals(3, rs.count());
        assertEquals(0, rs.get(1, 10, AuditEventOrder.FIFO, warn).getItemsAvailable());
    }

    @Test
    public void orSearchWithActionDataTagKeepsEventsWithoutActionData() throws Exception {
        rs.open();
        AuditEvent plain = event(10, AuditEventCategory.INFO);
        plain.setEventSource("or-plain");
        AuditEvent tagged = event(11, AuditEventCategory.INFO);
        tagged.setEventSource("or-tagged");
        AuditActionData d = new AuditActionData();
        d.setTag("channel");
        d.setValue("7");
        tagged.getActionDataSet().add(d);
        rs.add(plain);
        rs.add(tagged);

        // source is or-plain OR action data tag is channel: both events
        AuditEventCriterionGroup g = new AuditEventCriterionGroup();
        g.getCriterionList().add(new AuditEventStringCriterion(null,
                AuditEventAttribute.AUDIT_EVENT_SOURCE, ComparatorType.IS, "or-plain"));
        g.getCriterionList().add(new AuditEventStringCriterion(ConjunctionType.OR,
                AuditEventAttribute.AUDIT_ACTION_TAG, ComparatorType.IS, "channel"));
        AuditEventCriteria c = new AuditEventCriteria();
        c.getCriterionGroupList().add(g);
        AuditEventCriteria mine = new AuditEventCriteria();
        mine.getCriterionGroupList().add(new AuditEventCriterionGroup());
        mine.getCriterionGroupList().get(0).getCriterionList().add(new AuditEventStringCriterion(null,
                AuditEventAttribute.AUDIT_EVENT_SOURCE, ComparatorType.PATTERN, "or-*"));
        try {
            assertEquals(2, rs.get(1, 10, AuditEventOrder.FIFO, c).getItemsAvailable());
        } finally {
            rs.remove(mine);
        }
    }
}
