package com.dorlatro.api.audit.rest;

import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ACTION_DATA_TAG;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ACTION_DATA_VALUE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ACTION_SUBJECT;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_AUDIT_EVENT;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_ACTION;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_ACTOR;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_CATEGORY;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_DATE_TIME;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_PRIORITY;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_SOURCE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ID;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ITEMS_AVAILABLE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ITEMS_PER_PAGE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_PAGES_AVAILABLE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_PAGE_NUMBER;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_VERSION;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.REL_ACTION_DATA_SET;

import com.strategicgains.hyperexpress.domain.Resource;
import com.dorlatro.audit.AuditActionData;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Turns the HAL resources of the audit REST service back into audit events and pages of them:
 * a page's properties are its paging numbers and it embeds its events under
 * {@link AuditRestApiConstants#PROP_AUDIT_EVENT}; an event embeds its action data under
 * {@link AuditRestApiConstants#REL_ACTION_DATA_SET}.
 */
public class AuditEventHalResourceFactory {

	private static Long toLong(Object value) {
		if (value == null) {
			return null;
		}
		return (value instanceof Number) ? ((Number) value).longValue() : Long.valueOf(value.toString());
	}

	private static String toString(Object value) {
		return (value == null) ? null : value.toString();
	}

	private static Date toDate(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		try {
			return DateUtility.getSdfURL().parse(value.toString());
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad audit event date: " + value, e);
		}
	}

	/**
	 * @param r an audit event resource
	 * @return the audit event
	 */
	public AuditEvent getAuditEvent(Resource r) {
		AuditEvent ae = new AuditEvent();
		ae.setId(toLong(r.getProperty(PROP_ID)));
		ae.setVersion(toLong(r.getProperty(PROP_VERSION)));
		Object category = r.getProperty(PROP_EVENT_CATEGORY);
		ae.setEventCategory(category == null ? null : AuditEventCategory.valueOf(category.toString()));
		Object priority = r.getProperty(PROP_EVENT_PRIORITY);
		ae.setEventPriority(priority == null ? null : AuditEventPriority.valueOf(priority.toString()));
		ae.setEventDateTime(toDate(r.getProperty(PROP_EVENT_DATE_TIME)));
		ae.setEventSource(toString(r.getProperty(PROP_EVENT_SOURCE)));
		ae.setEventActor(toString(r.getProperty(PROP_EVENT_ACTOR)));
		ae.setEventAction(toString(r.getProperty(PROP_EVENT_ACTION)));
		ae.setActionSubject(toString(r.getProperty(PROP_ACTION_SUBJECT)));
		List<AuditActionData> actionDataSet = new ArrayList<>();
		if (r.hasResources(REL_ACTION_DATA_SET)) {
			for (Resource adr : r.getResources(REL_ACTION_DATA_SET)) {
				AuditActionData ad = new AuditActionData();
				ad.setId(toLong(adr.getProperty(PROP_ID)));
				ad.setVersion(toLong(adr.getProperty(PROP_VERSION)));
				ad.setTag(toString(adr.getProperty(PROP_ACTION_DATA_TAG)));
				ad.setValue(toString(adr.getProperty(PROP_ACTION_DATA_VALUE)));
				ad.setAuditEvent(ae);
				actionDataSet.add(ad);
			}
		}
		ae.setActionDataSet(actionDataSet);
		return ae;
	}

	/**
	 * @param r a page resource
	 * @return the page of audit events
	 */
	public Page<AuditEvent> getPage(Resource r) {
		Page<AuditEvent> page = new Page<>();
		Long pageNumber = toLong(r.getProperty(PROP_PAGE_NUMBER));
		Long pagesAvailable = toLong(r.getProperty(PROP_PAGES_AVAILABLE));
		Long itemsPerPage = toLong(r.getProperty(PROP_ITEMS_PER_PAGE));
		Long itemsAvailable = toLong(r.getProperty(PROP_ITEMS_AVAILABLE));
		page.setPageNumber(pageNumber == null ? 0 : pageNumber);
		page.setPagesAvailable(pagesAvailable == null ? 0 : pagesAvailable);
		page.setItemsPerPage(itemsPerPage == null ? 0 : itemsPerPage.intValue());
		page.setItemsAvailable(itemsAvailable == null ? 0 : itemsAvailable);
		List<AuditEvent> events = new ArrayList<>();
		if (r.hasResources(PROP_AUDIT_EVENT)) {
			for (Resource er : r.getResources(PROP_AUDIT_EVENT)) {
				events.add(getAuditEvent(er));
			}
		}
		page.setPageItems(events);
		return page;
	}
}
