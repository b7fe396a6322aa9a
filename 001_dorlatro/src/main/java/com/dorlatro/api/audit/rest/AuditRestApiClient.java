/*
 * Sends audit events to a versioned REST audit service, reads them back, removes them, and turns
 * search criteria into FIQL filter strings. All calls go through the inherited web client wc.
 * Criteria flow from getEvents through toFiql. toFiql reduces each AuditEventCriteria through its
 * groups down to single criteria, and CXF's FiqlSearchConditionBuilder joins the results. Every
 * request method resets wc, then sets the path, media types and the shared headers map, sends the
 * call and reads or closes the response. The om mapper is built in getProviders along with the
 * HAL-aware JSON provider, and afterwards it is used only to log rejected JSON bodies.
 */
package com.dorlatro.api.audit.rest;

import static com.dorlatro.api.audit.rest.AuditRestApiConstants.ALIAS_ACTION_DATA_TAG;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.ALIAS_ACTION_DATA_VALUE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PATH_API_VERSION;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PATH_EVENT;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PATH_EVENTS;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PATH_OCCUPANCY;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_ACTION_SUBJECT;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_ACTION;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_ACTOR;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_CATEGORY;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_DATE_TIME;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_PRIORITY;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.PROP_EVENT_SOURCE;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.QUERY_ORDER;
import static com.dorlatro.api.audit.rest.AuditRestApiConstants.VALUE_ORDER_LIFO;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.strategicgains.hyperexpress.domain.Resource;
import com.strategicgains.hyperexpress.domain.hal.HalResource;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceDeserializer;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceSerializer;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.search.AuditEventCategoryCriterion;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.audit.search.AuditEventCriteriaUtility;
import com.dorlatro.audit.search.AuditEventCriterion;
import com.dorlatro.audit.search.AuditEventCriterionGroup;
import com.dorlatro.audit.search.AuditEventDateCriterion;
import com.dorlatro.audit.search.AuditEventPriorityCriterion;
import com.dorlatro.audit.search.AuditEventStringCriterion;
import com.dorlatro.audit.xml.AuditEventXmlUtility;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.rest.RestApiClient;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Joinable;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.persistence.PersistenceException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.xml.bind.JAXBException;

import org.apache.cxf.common.util.UrlUtils;
import org.apache.cxf.jaxrs.ext.search.client.CompleteCondition;
import org.apache.cxf.jaxrs.ext.search.client.FiqlSearchConditionBuilder;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class AuditRestApiClient
extends RestApiClient
{
	/**
	 * Created on first use in getHeaders and reused by every request; only its date entry changes
	 * between calls.
	 */
	private MultivaluedMap<String, String> headersMap;
	/**
	 * Assigned by getProviders. createEvent and removeEvent read it to pretty-print a rejected
	 * event, so it has to be set before a failing JSON call reaches its logging.
	 */
	private ObjectMapper om;
	/**
	 * Turns the HAL body of an events query into a Page of AuditEvent.
	 */
	private AuditEventHalResourceFactory auditEventResoureceFactory = new AuditEventHalResourceFactory();
	
	

	/**
	 * Builds a fresh settings map for each FiqlSearchConditionBuilder, so every builder in this
	 * class uses the same date format and timezone setting.
	 */
	private Map<String, String> getFiqlProperties()
	{
		Map<String, String> properties = new HashMap<>();
		properties.put("search.date-format", "yyyyMMdd'T'HHmmss.SSSZ");
		properties.put("search.timezone.support", "false");
		return properties;
	}
	
	/**
	 * Maps one criterion to a single FIQL comparison according to its concrete type. A criterion
	 * of any other type leaves the result null, and the group overload turns that into a
	 * PersistenceException. A comparator or attribute that a type does not list throws
	 * IllegalArgumentException.
	 */
	private CompleteCondition toFiqlCondition(AuditEventCriterion<?> criterion)
	{
		Map<String, String> properties = getFiqlProperties();
		
		FiqlSearchConditionBuilder conditionBuilder = new FiqlSearchConditionBuilder(properties);
		CompleteCondition condition = null;
		
		if (criterion instanceof AuditEventCategoryCriterion) {
			AuditEventCategoryCriterion categoryCriterion = (AuditEventCategoryCriterion)criterion;
			String fiqlProperty = PROP_EVENT_CATEGORY;
			
			switch (categoryCriterion.getComparator()) {
			case IS:
				// Enum criteria compare by the constant's name(), which matches the
				// VALUE_CATEGORY_* and VALUE_PRIORITY_* strings in AuditRestApiConstants.
				condition = conditionBuilder.is(fiqlProperty).equalTo(categoryCriterion.getValue().name());
				break;
				
			case IS_NOT:
				condition = conditionBuilder.is(fiqlProperty).notEqualTo(categoryCriterion.getValue().name());
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported comparator: " + categoryCriterion.getComparator());
			}
		} else
		if (criterion instanceof AuditEventPriorityCriterion) {
			AuditEventPriorityCriterion priorityCriterion = (AuditEventPriorityCriterion)criterion;
			String fiqlProperty = PROP_EVENT_PRIORITY;
			
			switch (priorityCriterion.getComparator()) {
			case IS:
				condition = conditionBuilder.is(fiqlProperty).equalTo(priorityCriterion.getValue().name());
				break;
				
			case IS_NOT:
				condition = conditionBuilder.is(fiqlProperty).notEqualTo(priorityCriterion.getValue().name());
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported comparator: " + priorityCriterion.getComparator());
			}
		} else
		if (criterion instanceof AuditEventDateCriterion) {
			AuditEventDateCriterion dateCriterion = (AuditEventDateCriterion)criterion;
			String fiqlProperty = PROP_EVENT_DATE_TIME;
			// The date is formatted by DateUtility.getSdfURL() and then URL-encoded twice, so a
			// character such as ':' becomes %3A and then %253A in the value handed to the builder.
			String encodedValue = UrlUtils.urlEncode(DateUtility.getSdfURL().format(dateCriterion.getValue()));
			encodedValue = UrlUtils.urlEncode(encodedValue);
			
			switch (dateCriterion.getComparator()) {
			case IS:
				condition = conditionBuilder.is(fiqlProperty).equalTo(encodedValue);
				break;
				
			case IS_NOT:
				condition = conditionBuilder.is(fiqlProperty).notEqualTo(encodedValue);
				break;
				
			case BEFORE:
				// Range comparators use the lexical forms, so the result depends on the formatted
				// strings sorting in the same order as the dates they hold.
				condition = conditionBuilder.is(fiqlProperty).lexicalBefore(encodedValue);
				break;
				
			case AT_OR_BEFORE:
				condition = conditionBuilder.is(fiqlProperty).lexicalNotAfter(encodedValue);
				break;
				
			case AFTER:
				condition = conditionBuilder.is(fiqlProperty).lexicalAfter(encodedValue);
				break;
				
			case AT_OR_AFTER:
				condition = conditionBuilder.is(fiqlProperty).lexicalNotBefore(encodedValue);
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported comparator: " + dateCriterion.getComparator());
			}
		} else
		if (criterion instanceof AuditEventStringCriterion) {
			AuditEventStringCriterion stringCriterion = (AuditEventStringCriterion)criterion;
			// Starts as the source property, but each listed attribute overwrites it, and any
			// other attribute throws before the value is used.
			String fiqlProperty = PROP_EVENT_SOURCE;
			
			switch (stringCriterion.getAttribute()) {
			case AUDIT_EVENT_SOURCE:
				fiqlProperty = PROP_EVENT_SOURCE;
				break;

			case AUDIT_EVENT_ACTOR:
				fiqlProperty = PROP_EVENT_ACTOR;
				break;

			case AUDIT_EVENT_ACTION:
				fiqlProperty = PROP_EVENT_ACTION;
				break;

			case AUDIT_EVENT_ACTION_SUBJECT:
				fiqlProperty = PROP_ACTION_SUBJECT;
				break;

			case AUDIT_ACTION_TAG:
				// Action-data tag and value use the d.* aliases, which SEARCH_ALIASES in
				// AuditRestApiConstants maps to actionDataSet paths.
				fiqlProperty = ALIAS_ACTION_DATA_TAG;
				break;

			case AUDIT_ACTION_VALUE:
				fiqlProperty = ALIAS_ACTION_DATA_VALUE;
				break;

			default:
				throw new IllegalArgumentException("Unsupported attribute: " + stringCriterion.getAttribute());
			}
			
			// Encoded twice, the same way as date values.
			String encodedValue = UrlUtils.urlEncode(stringCriterion.getValue());
			encodedValue = UrlUtils.urlEncode(encodedValue);
			
			switch (stringCriterion.getComparator()) {
			case IS:
				condition = conditionBuilder.is(fiqlProperty).equalTo(encodedValue);
				break;
				
			case IS_NOT:
				condition = conditionBuilder.is(fiqlProperty).notEqualTo(encodedValue);
				break;
				
			// PATTERN builds the same equality condition as IS and passes the encoded value
			// unchanged.
			case PATTERN:
				condition = conditionBuilder.is(fiqlProperty).equalTo(encodedValue);
				break;
				
			default:
				throw new IllegalArgumentException("Unsupported comparator: " + stringCriterion.getComparator());
			}
		}

		return condition;
	}
	
	/**
	 * Converts a group's members in order, recursing into nested groups, and combines them so that
	 * AND binds tighter than OR. A member's conjunction links it to the member before it, so each
	 * member is placed by looking at the conjunction of the member after it. That decides whether
	 * the member joins a pending AND run or goes straight into the OR list.
	 */
	private CompleteCondition toFiqlCondition(AuditEventCriterionGroup criterionGroup)
	{
		Map<String, String> properties = getFiqlProperties();
		
		FiqlSearchConditionBuilder conditionBuilder = new FiqlSearchConditionBuilder(properties);
		List<CompleteCondition> pList = new LinkedList<>();
		CompleteCondition query;
		
		for (Joinable joinable : criterionGroup.getCriterionList()) {
			CompleteCondition condition = null;
			if (joinable instanceof AuditEventCriterionGroup) {
				AuditEventCriterionGroup group = (AuditEventCriterionGroup)joinable;
				condition = toFiqlCondition(group);
			} else {
				AuditEventCriterion<?> criterion = (AuditEventCriterion<?>)joinable;
				condition = toFiqlCondition(criterion);
			}
			if (condition != null) {
				pList.add(condition);
			} else {
				// A null condition, from an unhandled criterion type or from a nested group that
				// produced nothing, aborts the whole conversion.
				throw new PersistenceException("Unsupported Joinable: " + joinable.toString());
			}
		}
		// An empty group is an error here, whereas an empty group list in the criteria overload
		// yields null.
		if (pList.size() <= 0)
			throw new PersistenceException("Empty criterion group");
		// A lone member is used as it is, whatever its conjunction, with no and/or wrapper.
		if (pList.size() == 1) {
			query = pList.get(0);
		} else {
			List<CompleteCondition> andList = new LinkedList<>();
			List<CompleteCondition> orList = new LinkedList<>();
			
			// Example with c1 marked AND and c2 marked OR: idx 0 holds c0, idx 1 closes [c0,c1]
			// into and(c0,c1), idx 2 adds c2, giving or(and(c0,c1), c2). With c0 and c1 marked OR
			// and c2 marked AND, the result is or(c0, and(c1,c2)).
			for (int idx = 0; idx < pList.size(); idx++) {
				// The conjunction is read from the original list at the same index. This lines up
				// with pList because every member either added a condition or threw.
				Joinable joinableA = criterionGroup.getCriterionList().get(idx);
				ConjunctionType conjunctionA = joinableA.getConjunction();
				CompleteCondition conditionA = pList.get(idx);
				
				if ((idx + 1) >= pList.size()) {
					// Last element of the list so append it to the existing list
					switch (conjunctionA) {
					// A final AND member closes the pending run; for example, pending [c1] plus c2
					// becomes and(c1,c2).
					case AND:
						andList.add(conditionA);
						CompleteCondition andCondition = conditionBuilder.and(andList);
						orList.add(andCondition);
						andList.clear();
						break;
						
					case OR:
						orList.add(conditionA);
						break;
						
					default:
						break;
					}
				} else {
					Joinable joinableB = criterionGroup.getCriterionList().get(idx + 1);
					ConjunctionType conjunctionB = joinableB.getConjunction();
					
					switch (conjunctionB) {
					case AND:
						// A member without a conjunction takes the type of the link that follows
						// it, so it joins whichever kind of run comes next.
						if (conjunctionA == null)
							conjunctionA = ConjunctionType.AND;
						
						switch (conjunctionA) {
						case AND:
							andList.add(conditionA);
							break;
							
						case OR:
							// Even an OR-linked member starts a new AND run when the next link is
							// AND, because AND binds tighter.
							andList.add(conditionA);
							break;
							
						default:
							break;
						}
						break;
						
					case OR:
						if (conjunctionA == null)
							conjunctionA = ConjunctionType.OR;

						switch (conjunctionA) {
						case AND:
							andList.add(conditionA);
							// The next link is OR, so the pending AND run, now including this
							// member, is closed into one and() entry of the OR list.
							CompleteCondition andCondition = conditionBuilder.and(andList);
							orList.add(andCondition);
							andList.clear();
							break;
							
						case OR:
							orList.add(conditionA);
							break;
							
						default:
							break;
						}
						break;
						
					default:
						break;
					}
					
				}
			}

			// The group becomes one or() of the collected entries, so c0 AND c1 yields
			// or(and(c0,c1)); with no entries the result is null.
			query = orList.isEmpty() ? null : conditionBuilder.or(orList);
		}
		
		return query;
	}
	
	/**
	 * Combines a criteria object's groups by the same AND-before-OR rule as the group overload,
	 * using each group's own conjunction. An empty group list returns null instead of throwing.
	 */
	private CompleteCondition toFiqlCondition(AuditEventCriteria criteria)
	{
		Map<String, String> properties = getFiqlProperties();
		
		FiqlSearchConditionBuilder conditionBuilder = new FiqlSearchConditionBuilder(properties);
		List<CompleteCondition> pList = new LinkedList<>();
		CompleteCondition query;
		
		for (AuditEventCriterionGroup criterionGroup : criteria.getCriterionGroupList()) {
			CompleteCondition condition = toFiqlCondition(criterionGroup);
			pList.add(condition);
		}
		
		if (pList.size() <= 0)
			return null;
		// A single group is returned as its own condition.
		if (pList.size() == 1) {
			query = pList.get(0);
		} else {
			List<CompleteCondition> andList = new LinkedList<>();
			List<CompleteCondition> orList = new LinkedList<>();
			
			for (int idx = 0; idx < pList.size(); idx++) {
				// Same placement rule as for group members: group idx joins the AND run or goes
				// straight to orList depending on the conjunction of group idx+1.
				AuditEventCriterionGroup groupA = criteria.getCriterionGroupList().get(idx);
				ConjunctionType conjunctionA = groupA.getConjunction();
				CompleteCondition conditionA = pList.get(idx);
				
				if ((idx + 1) >= pList.size()) {
					// Last element of the list so append it to the existing list
					switch (conjunctionA) {
					case AND:
						andList.add(conditionA);
						CompleteCondition andCondition = conditionBuilder.and(andList);
						orList.add(andCondition);
						andList.clear();
						break;
						
					case OR:
						orList.add(conditionA);
						break;
						
					default:
						break;
					}
				} else {
					AuditEventCriterionGroup groupB = criteria.getCriterionGroupList().get(idx + 1);
					ConjunctionType conjunctionB = groupB.getConjunction();
					
					switch (conjunctionB) {
					case AND:
						if (conjunctionA == null)
							conjunctionA = ConjunctionType.AND;
						
						switch (conjunctionA) {
						case AND:
							andList.add(conditionA);
							break;
							
						case OR:
							andList.add(conditionA);
							break;
							
						default:
							break;
						}
						break;
						
					case OR:
						if (conjunctionA == null)
							conjunctionA = ConjunctionType.OR;

						switch (conjunctionA) {
						case AND:
							andList.add(conditionA);
							CompleteCondition andCondition = conditionBuilder.and(andList);
							orList.add(andCondition);
							andList.clear();
							break;
							
						case OR:
							orList.add(conditionA);
							break;
							
						default:
							break;
						}
						break;
						
					default:
						break;
					}
					
				}
			}

			query = orList.isEmpty() ? null : conditionBuilder.or(orList);
		}

		return query;
	}
	
	/**
	 * Builds the final filter string. Null, invalid and match-all criteria are skipped, each
	 * remaining criteria becomes one condition, and all of them are ANDed before query() renders
	 * the FIQL text. Returns null when nothing is left, so the caller sends no filter parameter.
	 */
	private String toFiql(AuditEventCriteria ...criteriaArray) {
		if ((criteriaArray == null) || (criteriaArray.length <= 0))
			return null;
		
		Map<String, String> properties = getFiqlProperties();
		
		FiqlSearchConditionBuilder conditionBuilder = new FiqlSearchConditionBuilder(properties);
		List<CompleteCondition> conditionList = new LinkedList<CompleteCondition>();
		
		for (AuditEventCriteria criteria : criteriaArray) {
			if ((criteria == null) || !AuditEventCriteriaUtility.isValid(criteria))
				continue;
			if (AuditEventCriteriaUtility.isMatchAllCriteria(criteria))
				continue;
			
			CompleteCondition condition = toFiqlCondition(criteria);
			if (condition != null)
				conditionList.add(condition);
		}
		return conditionList.isEmpty() ? null : conditionBuilder.and(conditionList).query();
	}

	/**
	 * Returns the one shared map, so anything set here goes with every request that uses it.
	 */
	private MultivaluedMap<String, String> getHeaders() {
		if (headersMap == null) {
			headersMap = new MultivaluedHashMap<>();
			headersMap.add("user-agent", "DorlaTro-AERC");
		}
		// Removing before adding keeps exactly one date value, the time of this call formatted by
		// DateUtility.getSdfRFC5322(). Without the remove, the multivalued map would collect one
		// date per request.
		headersMap.remove("date");
		headersMap.add("date", DateUtility.getSdfRFC5322().format(new Date()));
		return headersMap;
	}
	
	/**
	 * Registers the HAL serializer and deserializer for HalResource on a new ObjectMapper and
	 * wraps the mapper in a Jackson JAX-RS provider, so HalResource entities pass through them.
	 * The same mapper is stored in om for failure logging.
	 */
	protected List<Object> getProviders() {
		SimpleModule halModule = new SimpleModule();
		halModule.addSerializer(HalResource.class, new HalResourceSerializer());
		halModule.addDeserializer(HalResource.class, new HalResourceDeserializer());

		om = new ObjectMapper();
		om.registerModule(halModule);
		List<Object> providers = new ArrayList<>();
		providers.add(new JacksonJsonProvider(om));
		return providers;
	}
	
	/**
	 * Delegates using the URI's string form.
	 */
	public AuditRestApiClient(URI baseUri) {
		this(baseUri.toString());
	}
	
	public AuditRestApiClient(String baseAddress) {
		super(baseAddress);
		// Reuses the client policy the superclass already holds if there is one, otherwise starts
		// a new one, then applies both timeouts and stores the policy back.
		HTTPClientPolicy clientPolicy = getClientPolicy();
		if (clientPolicy == null)
			clientPolicy = new HTTPClientPolicy();
		clientPolicy.setConnectionTimeout(60 * 1000l); // 60,000ms = 1m
		clientPolicy.setReceiveTimeout(120 * 1000l);   // 120,000ms = 2m
		setClientPolicy(clientPolicy);
	}

	public Response options() {
		// Each request starts from reset() so that path segments and headers from the previous
		// call do not carry over; this one uses only the version path.
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION);
		wc = wc.headers(getHeaders());
		return wc.options();
	}

	/**
	 * Defaults to page 1, 100 items, LIFO order and no filter.
	 */
	public Page<AuditEvent> getEvents() {
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("pageNo", 1);
		queryParams.put("pageSize", 100);
		queryParams.put(QUERY_ORDER, VALUE_ORDER_LIFO);
		return getEvents(queryParams);
	}

	/**
	 * Sends whatever parameters it is given, so the caller chooses pageNo, pageSize, order and
	 * filter.
	 */
	public Page<AuditEvent> getEvents(Map<String, Object> queryParams) {
		// Reset any remaining path from any previous REST call
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION + "/" + PATH_EVENTS);
		wc = wc.accept("application/hal+json");
		wc = wc.headers(getHeaders());
		// Logged before withQuery adds the parameters, so the logged URI shows only the path.
		if (logger.isDebugEnabled())
		{
			logger.debug("REST client GET URI: " + wc.getCurrentURI().toString());
		}
		
		withQuery(queryParams);
		Response rsp = wc.get();
		// Any status other than 200 yields an empty Page instead of an exception, so a failed
		// query looks the same as no results.
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			return new Page<>();
		}
		// The body is read as a HAL resource through the provider from getProviders, and only then
		// is the response closed.
		Resource hr = rsp.readEntity(HalResource.class);
		rsp.close();
		
		Page<AuditEvent> oPage = auditEventResoureceFactory.getPage(hr);
		return oPage;
	}
	
	/**
	 * Gets a list of audit events
	 * @param pageNo The page number of the result set; the first page number is 1
	 * @param pageSize The number of items in the paged result set
	 * @return A list of audit events
	 */
	public Page<AuditEvent> getEvents(long pageNo, int pageSize, AuditEventCriteria ...filters) {
		return getEvents(pageNo, pageSize, AuditEventOrder.LIFO, filters);
	}
	
	/**
	 * Gets a list of audit events
	 * @param pageNo The page number of the result set; the first page number is 1
	 * @param pageSize The number of items in the paged result set
	 * @return A list of audit events
	 */
	public Page<AuditEvent> getEvents(long pageNo, int pageSize, AuditEventOrder order, AuditEventCriteria ...filters) {
		// The page limits are checked only here; the Map overload passes its values through
		// unchecked. For example, pageNo 0 throws before any request is made.
		if (pageNo <= 0)
			throw new IllegalArgumentException("Page number must be > 0");

		if (pageSize <= 0)
			throw new IllegalArgumentException("Page size must be > 0");

		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("pageNo", pageNo);
		queryParams.put("pageSize", pageSize);
		// A null order falls back to LIFO; otherwise the enum name is sent, which matches the
		// VALUE_ORDER_* constants.
		queryParams.put(QUERY_ORDER, (order != null) ? order.name() : VALUE_ORDER_LIFO);

		// When no usable criteria remain, toFiql returns null and no filter parameter is sent.
		String fiql = toFiql(filters);
		if (fiql != null)
			queryParams.put("filter", fiql);
		return getEvents(queryParams);
	}
		
	public URI createEvent(AuditEvent ae) {
		// Sends the event as JSON.
		return createEvent(ae, false);
	}
	
	public URI createEvent(AuditEvent ae, boolean useXml) {
		// Reset any remaining path from any previous REST call
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION + "/" + PATH_EVENTS);
		wc = wc.accept("application/hal+json");
		// The body format follows useXml, while the expected reply is still HAL JSON.
		wc = wc.type(useXml ? MediaType.APPLICATION_XML : MediaType.APPLICATION_JSON);
		wc = wc.headers(getHeaders());
		if (logger.isDebugEnabled())
		{
			logger.debug("Audit REST client POST URI: " + wc.getCurrentURI().toString());
		}
		Response rsp = wc.post(ae);
		// Only 201 Created counts as success. Any other status logs the event in the format it was
		// sent in and returns null.
		if (rsp.getStatus() != Response.Status.CREATED.getStatusCode()) {
			rsp.close();
			if (useXml) {
				try {
					logger.error("Could not POST:\n" + AuditEventXmlUtility.toXml(ae));
				} catch (JAXBException e) {
					logger.error("Unexpected", e);
				}
			} else {
				try {
					logger.error("Could not POST:\n" + om.writerWithDefaultPrettyPrinter().writeValueAsString(ae));
				} catch (JsonProcessingException e) {
					logger.error("Unexpected", e);
				}
			}
			return null;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("REST client Location URI: " + rsp.getLocation());
		}
		// On success the result is the Location header, the URI the service reports for the new
		// event.
		URI location = rsp.getLocation();
		rsp.close();
		return location;
	}
	
	public boolean removeEvent(AuditEvent ae) {
		return removeEvent(ae, false);
	}

	public boolean removeEvent(AuditEvent ae, boolean useXml) {
		// Both id and version must be present, though only the id goes into the request path.
		if ((ae == null) || (ae.getId() == null) || (ae.getVersion() == null))
			throw new IllegalArgumentException("Specify an existing audit event");
		
		wc = wc.reset();
		// The id fills the {id} template variable in PATH_EVENT.
		wc = wc.path(PATH_API_VERSION + "/" + PATH_EVENT, ae.getId());
		wc = wc.accept("application/hal+json");
		wc = wc.type(useXml ? MediaType.APPLICATION_XML : MediaType.APPLICATION_JSON);
		wc = wc.headers(getHeaders());
		
		if (logger.isDebugEnabled()) {
			logger.debug("REST client DELETE URI: " + wc.getCurrentURI().toString());
		}
		Response rsp = wc.delete();
		// Only 204 No Content counts as success; otherwise the event is logged and false is
		// returned.
		if (rsp.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
			rsp.close();
			if (useXml) {
				try {
					logger.error("Could not DELETE:\n" + AuditEventXmlUtility.toXml(ae));
				} catch (JAXBException e) {
					logger.error("Unexpected", e);
				}
			} else {
				try {
					logger.error("Could not DELETE:\n" + om.writerWithDefaultPrettyPrinter().writeValueAsString(ae));
				} catch (JsonProcessingException e) {
					logger.error("Unexpected", e);
				}
			}
			return false;
		}
		rsp.close();
		return true;
	}
	
	/**
	 * Gets a DB occupancy result
	 * @return The DB occupancy
	 * @throws IOException If an error occurred
	 */
	public DBOccupancy getOccupancy() throws IOException {
		// Reset any remaining path from any previous REST call
		wc = wc.reset();
		// Unlike the events calls, this one asks for plain JSON, and a non-200 status throws
		// IOException instead of returning an empty result.
		wc = wc.path(PATH_API_VERSION + "/" + PATH_OCCUPANCY);
		wc = wc.accept(MediaType.APPLICATION_JSON);
		wc = wc.headers(getHeaders());
		if (logger.isDebugEnabled())
		{
			logger.debug("REST client GET URI: " + wc.getCurrentURI().toString());
		}
		
		Response rsp = wc.get();
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			throw new IOException("Cannot determine file store occupancy");
		}
		DBOccupancy o = rsp.readEntity(DBOccupancy.class);
		rsp.close();
		return o;
	}
}
