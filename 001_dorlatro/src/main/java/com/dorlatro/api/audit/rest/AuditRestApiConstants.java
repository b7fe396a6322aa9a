/*
 * Holds the string constants shared by the audit REST client and service. These are API version
 * and path pieces, the query parameter and order values, JSON property names that the client also
 * uses as FIQL search properties, enum-name values, and the d.* search aliases. Many values are
 * built from others; for example, HREF_EVENT becomes /rest/api/1/events/{id}.
 */
package com.dorlatro.api.audit.rest;

import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.rest.RestApiConstants;

import java.util.HashMap;
import java.util.Map;

public class AuditRestApiConstants
extends RestApiConstants
{
	// API constants
	public static final String API_VERSION = "1";
	/**
	 * Second accepted version segment besides API_VERSION, used by PATH_API_LATEST.
	 */
	public static final String API_LATEST = "latest";
	public static final String QUERY_ORDER = "order";
	/**
	 * Order values are the AuditEventOrder constant names, the same strings the client sends under
	 * QUERY_ORDER.
	 */
	public static final String VALUE_ORDER_NONE = AuditEventOrder.NONE.name();
	public static final String VALUE_ORDER_FIFO = AuditEventOrder.FIFO.name();
	public static final String VALUE_ORDER_LIFO = AuditEventOrder.LIFO.name();

	// URI constants
	public static final String PATH_CONTEXT = "/audit";
	public static final String PATH_BASE = "/rest/api";
	/**
	 * JAX-RS path template whose variable v accepts only 1 or latest, so both /rest/api/1 and
	 * /rest/api/latest match.
	 */
	public static final String PATH_API = PATH_BASE + "/{v: 1|latest}";
	/**
	 * Fixed path /rest/api/1, which every request in AuditRestApiClient is built on.
	 */
	public static final String PATH_API_VERSION = PATH_BASE + "/1";
	public static final String PATH_API_LATEST = PATH_BASE + "/" + API_LATEST;
	public static final String PATH_EVENTS = "events";
	/**
	 * Contains the {id} template variable, which AuditRestApiClient.removeEvent fills with the
	 * event id.
	 */
	public static final String PATH_EVENT = PATH_EVENTS + "/{id}";
	public static final String PATH_OCCUPANCY = "occupancy";
	
	// Other URI Constants
	public static final String HREF_EVENTS = PATH_API_VERSION + "/" + PATH_EVENTS;
	public static final String HREF_EVENT = PATH_API_VERSION + "/" + PATH_EVENT;
	public static final String HREF_OCCUPANCY = PATH_API_VERSION + "/" + PATH_OCCUPANCY;
	
	// HAL Link Relations
	public static final String REL_ACTION_DATA_SET = "actionDataSet";

	// Audit Event Properties
	public static final String PROP_PAGE_NUMBER = "pageNumber";
	public static final String PROP_PAGES_AVAILABLE = "pagesAvailable";
	public static final String PROP_ITEMS_PER_PAGE = "itemsPerPage";
	public static final String PROP_ITEMS_AVAILABLE = "itemsAvailable";

	public static final String PROP_ID = "id";
	public static final String PROP_VERSION = "version";
	public static final String PROP_AUDIT_EVENT = "auditEvent";
	/**
	 * These property names double as FIQL search properties in AuditRestApiClient.
	 */
	public static final String PROP_EVENT_DATE_TIME = "eventDateTime";
	public static final String PROP_EVENT_CATEGORY = "eventCategory";
	public static final String PROP_EVENT_PRIORITY = "eventPriority";
	public static final String PROP_EVENT_SOURCE = "eventSource";
	public static final String PROP_EVENT_ACTOR = "eventActor";
	public static final String PROP_EVENT_ACTION = "eventAction";
	public static final String PROP_ACTION_SUBJECT = "actionSubject";
	public static final String PROP_ACTION_DATA_TAG = "tag";
	public static final String PROP_ACTION_DATA_VALUE = "value";
	
	public static final String VALUE_CATEGORY_INFO = AuditEventCategory.INFO.name();
	public static final String VALUE_CATEGORY_WARN = AuditEventCategory.WARN.name();
	public static final String VALUE_CATEGORY_ERROR = AuditEventCategory.ERROR.name();
	
	public static final String VALUE_PRIORITY_NONE = AuditEventPriority.NONE.name();
	public static final String VALUE_PRIORITY_LOW = AuditEventPriority.LOW.name();
	public static final String VALUE_PRIORITY_MEDIUM = AuditEventPriority.MEDIUM.name();
	public static final String VALUE_PRIORITY_HIGH = AuditEventPriority.HIGH.name();
	public static final String VALUE_PRIORITY_CRITICAL = AuditEventPriority.CRITICAL.name();
	
	/**
	 * Short alias prefix for action data in search expressions; SEARCH_ALIASES resolves each d.*
	 * name.
	 */
	public static final String ALIAS_ACTION_DATA = "d";
	public static final String ALIAS_ACTION_DATA_ID = "d.id";
	public static final String ALIAS_ACTION_DATA_VERSION = "d.version";
	public static final String ALIAS_ACTION_DATA_TAG = "d.tag";
	public static final String ALIAS_ACTION_DATA_VALUE = "d.value";

	/**
	 * Filled once by the static block below when the class loads.
	 */
	public static final Map<String, String> SEARCH_ALIASES;
	
	static {
		SEARCH_ALIASES = new HashMap<String, String>();
		// Example: d.tag maps to actionDataSet.tag, built from REL_ACTION_DATA_SET and
		// PROP_ACTION_DATA_TAG.
		SEARCH_ALIASES.put(ALIAS_ACTION_DATA_ID, REL_ACTION_DATA_SET + "." + PROP_ID);
		SEARCH_ALIASES.put(ALIAS_ACTION_DATA_VERSION, REL_ACTION_DATA_SET + "." + PROP_VERSION);
		SEARCH_ALIASES.put(ALIAS_ACTION_DATA_TAG, REL_ACTION_DATA_SET + "." + PROP_ACTION_DATA_TAG);
		SEARCH_ALIASES.put(ALIAS_ACTION_DATA_VALUE, REL_ACTION_DATA_SET + "." + PROP_ACTION_DATA_VALUE);
	}
}
