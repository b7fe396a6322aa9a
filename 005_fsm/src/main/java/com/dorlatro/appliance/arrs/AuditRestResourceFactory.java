package com.dorlatro.appliance.arrs;

import static com.dorlatro.api.audit.rest.AuditRestApiConstants.*;

import com.dorlatro.api.rmm.jmx.AuditRestServiceConfigurationMXBean;
import com.dorlatro.api.rmm.jmx.AuditRestServiceRmmClient;
import com.dorlatro.audit.AuditActionData;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.AuditEventPersistenceService;
import com.dorlatro.audit.AuditEvent_;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.RecordCountSupplier;
import com.dorlatro.db.RecordListSupplier;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.search.Page;
import com.strategicgains.hyperexpress.domain.Resource;
import com.strategicgains.hyperexpress.domain.hal.HalResource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.metamodel.SingularAttribute;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.jaxrs.ext.search.SearchCondition;
import org.apache.cxf.jaxrs.ext.search.SearchContext;
import org.apache.cxf.jaxrs.ext.search.SearchParseException;
import org.apache.cxf.jaxrs.ext.search.jpa.JPACriteriaQueryVisitor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The audit REST API resources, one instance per request: audit events paged 
 * with an order and a FIQL filter, one event, create, delete, and the DB occupancy. 
 * Events are served as HAL resources; a page holds its events embedded 
 * as <code>auditEvent</code>, an event its action data as <code>actionDataSet</code>.
 *
 */
@Path(PATH_API)
public class AuditRestResourceFactory {

	private static Logger logger = LoggerFactory.getLogger(AuditRestResourceFactory.class);

	private static final String MEDIA_TYPE_HAL = "application/hal+json";

	private static AtomicInteger activeRequestCount = new AtomicInteger();

	@Context
	private EntityManager em;
	@Context
	private SearchContext searchContext;
	@Context
	private UriInfo uriInfo;

	private AuditEventPersistenceService ps;

	/**
	 * @return the number of requests being served
	 */
	public static int getActiveRequestCount() {
		return activeRequestCount.get();
	}

	@PostConstruct
	public void open() {
		activeRequestCount.incrementAndGet();
	}

	@PreDestroy
	public void close() {
		if (em != null && em.isOpen()) {
			em.close();
		}
		activeRequestCount.decrementAndGet();
	}

	private AuditEventPersistenceService getPersistenceService() {
		if (ps == null) {
			if (em == null) {
				throw new PersistenceException("The audit DB is not available");
			}
			ps = new AuditEventPersistenceService(em);
		}
		return ps;
	}

	private String getHref(String path, Object... values) {
		return uriInfo.getBaseUriBuilder().path(path).build(values).toString();
	}

	private Resource toResource(AuditEvent ae) {
		Resource r = new HalResource();
		r.addLink("self", getHref(HREF_EVENT, ae.getId()));
		r.addProperty(PROP_ID, ae.getId());
		r.addProperty(PROP_VERSION, ae.getVersion());
		r.addProperty(PROP_EVENT_CATEGORY, ae.getEventCategory());
		r.addProperty(PROP_EVENT_PRIORITY, ae.getEventPriority());
		r.addProperty(PROP_EVENT_DATE_TIME, ae.getEventDateTime());
		r.addProperty(PROP_EVENT_SOURCE, ae.getEventSource());
		r.addProperty(PROP_EVENT_ACTOR, ae.getEventActor());
		r.addProperty(PROP_EVENT_ACTION, ae.getEventAction());
		r.addProperty(PROP_ACTION_SUBJECT, ae.getActionSubject());
		List<Resource> actionDataSet = new ArrayList<>();
		for (AuditActionData ad : ae.getActionDataSet()) {
			Resource adr = new HalResource();
			adr.addProperty(PROP_ID, ad.getId());
			adr.addProperty(PROP_VERSION, ad.getVersion());
			adr.addProperty(PROP_ACTION_DATA_TAG, ad.getTag());
			adr.addProperty(PROP_ACTION_DATA_VALUE, ad.getValue());
			actionDataSet.add(adr);
		}
		r.addResources(REL_ACTION_DATA_SET, actionDataSet);
		return r;
	}

	private Resource toResource(Page<AuditEvent> page) {
		Resource r = new HalResource();
		r.addLink("self", uriInfo.getRequestUri().toString());
		r.addProperty(PROP_PAGE_NUMBER, page.getPageNumber());
		r.addProperty(PROP_PAGES_AVAILABLE, page.getPagesAvailable());
		r.addProperty(PROP_ITEMS_PER_PAGE, page.getItemsPerPage());
		r.addProperty(PROP_ITEMS_AVAILABLE, page.getItemsAvailable());
		List<Resource> events = new ArrayList<>();
		if (page.getPageItems() != null) {
			for (AuditEvent ae : page.getPageItems()) {
				events.add(toResource(ae));
			}
		}
		r.addResources(PROP_AUDIT_EVENT, events);
		return r;
	}

	/** A page of the events that meet a FIQL search condition */
	private Page<AuditEvent> getPage(final SearchCondition<AuditEvent> condition, long pageNo, int pageSize, final AuditEventOrder order) {
		RecordCountSupplier countSupplier = new RecordCountSupplier() {
			@Override
			public long getCount() throws PersistenceException {
				JPACriteriaQueryVisitor<AuditEvent, Long> visitor = new JPACriteriaQueryVisitor<>(em, AuditEvent.class, Long.class);
				condition.accept(visitor);
				return visitor.count();
			}
		};
		RecordListSupplier<AuditEvent> listSupplier = new RecordListSupplier<AuditEvent>() {
			@Override
			public List<AuditEvent> find(long startRow, int pageSize) throws PersistenceException {
				JPACriteriaQueryVisitor<AuditEvent, AuditEvent> visitor = new JPACriteriaQueryVisitor<>(em, AuditEvent.class, AuditEvent.class);
				condition.accept(visitor);
				List<SingularAttribute<AuditEvent, ?>> orderBy = Collections.<SingularAttribute<AuditEvent, ?>>singletonList(AuditEvent_.eventDateTime);
				CriteriaQuery<AuditEvent> cq = (order == AuditEventOrder.NONE) ? visitor.getQuery() : visitor.orderBy(orderBy, order == AuditEventOrder.FIFO);
				return em.createQuery(cq).setFirstResult((int) startRow).setMaxResults(pageSize).getResultList();
			}
		};
		return getPersistenceService().get(pageNo, pageSize, countSupplier, listSupplier);
	}

	@GET
	@Path(PATH_EVENTS)
	@Produces({ MEDIA_TYPE_HAL, MediaType.APPLICATION_JSON })
	public Response getEvents(
			@QueryParam("pageNo") @DefaultValue("1") long pageNo,
			@QueryParam("pageSize") @DefaultValue("100") int pageSize,
			@QueryParam(QUERY_ORDER) @DefaultValue("LIFO") String orderName) {
		AuditEventOrder order;
		SearchCondition<AuditEvent> condition;
		try {
			order = AuditEventOrder.valueOf(orderName);
			condition = searchContext.getCondition(AuditEvent.class, SEARCH_ALIASES);
		} catch (IllegalArgumentException | SearchParseException e) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		if (pageNo <= 0 || pageSize <= 0) {
			return Response.status(Status.BAD_REQUEST).build();
		}

		try {
			Page<AuditEvent> page;
			if (condition != null) {
				page = getPage(condition, pageNo, pageSize, order);
			} else {
				switch (order) {
				case LIFO:  page = getPersistenceService().getLifo(pageNo, pageSize); break;
				case FIFO:  page = getPersistenceService().getFifo(pageNo, pageSize); break;
				default:    page = getPersistenceService().get(pageNo, pageSize); break;
				}
			}
			return Response.ok(toResource(page)).build();
		} catch (PersistenceException e) {
			logger.error("Cannot fetch audit events", e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path(PATH_EVENT)
	@Produces({ MEDIA_TYPE_HAL, MediaType.APPLICATION_JSON })
	public Response getEvent(@PathParam("id") long id) {
		try {
			AuditEvent ae = getPersistenceService().get(id);
			if (ae == null) {
				return Response.status(Status.NOT_FOUND).build();
			}
			return Response.ok(toResource(ae)).build();
		} catch (PersistenceException e) {
			logger.error("Cannot fetch audit event " + id, e);
			return Response.serverError().build();
		}
	}

	@POST
	@Path(PATH_EVENTS)
	@Consumes({ MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML })
	@Produces({ MEDIA_TYPE_HAL, MediaType.APPLICATION_JSON })
	public Response createEvent(AuditEvent auditEvent) {
		if (auditEvent == null) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		try {
			AuditEvent ae = getPersistenceService().create(auditEvent);
			return Response.created(uriInfo.getBaseUriBuilder().path(HREF_EVENT).build(ae.getId())).entity(toResource(ae)).build();
		} catch (PersistenceException e) {
			logger.error("Cannot add audit event", e);
			return Response.serverError().build();
		}
	}

	@DELETE
	@Path(PATH_EVENT)
	public Response deleteEvent(@PathParam("id") long id) {
		try {
			AuditEvent ae = getPersistenceService().get(id);
			if (ae == null) {
				return Response.status(Status.NOT_FOUND).build();
			}
			getPersistenceService().remove(ae);
			return Response.noContent().build();
		} catch (PersistenceException e) {
			logger.error("Cannot remove audit event " + id, e);
			return Response.serverError().build();
		}
	}

	@GET
	@Path(PATH_OCCUPANCY)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOccupancy() {
		try {
			// the capacity is that of the service configuration
			long capacity = 0;
			MBeanServer mbs = JMXAgent.getInstance().getMBeanServer();
			ObjectName on = AuditRestServiceRmmClient.getServiceConfigurationObjectName();
			if (mbs.isRegistered(on)) {
				capacity = JMX.newMXBeanProxy(mbs, on, AuditRestServiceConfigurationMXBean.class).getDbCapacity();
			}
			return Response.ok(new DBOccupancy(getPersistenceService().count(), capacity)).build();
		} catch (PersistenceException e) {
			logger.error("Cannot count audit events", e);
			return Response.serverError().build();
		}
	}
}
