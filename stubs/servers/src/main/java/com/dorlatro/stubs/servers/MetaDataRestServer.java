/*
 * Stand-in for the outside meta data REST service, which is not part of this project.
 */
package com.dorlatro.stubs.servers;

import com.dorlatro.api.metadata.rest.MetaDataRestApiClient;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.db.GenericDB;
import com.dorlatro.db.GenericDBFactory;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.SessionMetaDataPersistenceService;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.util.Pair;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the outside meta data REST service, which is not part of this project. It serves only the
 * endpoints {@link MetaDataRestApiClient} calls, below http://127.0.0.1:port{@value MetaDataRestApiClient#PATH_CONTEXT},
 * and keeps the session meta data for real in a meta data DB (persistence unit MetaDataDB at a JDBC URI)
 * through this project's {@link SessionMetaDataPersistenceService}, which applies the criteria filters,
 * order and paging the client sends.
 */
@Path(MetaDataRestApiClient.PATH_API_VERSION)
@Produces(MediaType.APPLICATION_JSON)
public class MetaDataRestServer {

	private static Logger logger = LoggerFactory.getLogger(MetaDataRestServer.class);

	/** The record capacity reported as occupancy, as the portable repository reports it. */
	public static final long MAX_RECORDS = 1000000L;

	private final GenericDB db;
	private final EntityManager em;
	private final SessionMetaDataPersistenceService ps;
	private Server server;

	/**
	 * @param dbUri the JDBC URI of the meta data DB, e.g. jdbc:h2:mem:metadata or jdbc:h2:/folder/metadata
	 */
	public MetaDataRestServer(URI dbUri) throws Exception {
		db = new GenericDBFactory().getDb("MetaDataDB", dbUri, "sa", "");
		em = db.createEntityManager(true);
		ps = new SessionMetaDataPersistenceService(em);
	}

	/**
	 * Starts serving on 127.0.0.1.
	 * @return the base address the clients use
	 */
	public String start(int port) {
		ObjectMapper om = new ObjectMapper();
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		JAXRSServerFactoryBean sf = new JAXRSServerFactoryBean();
		sf.setAddress("http://127.0.0.1:" + port + MetaDataRestApiClient.PATH_CONTEXT);
		sf.setServiceBean(this);
		sf.setProviders(Collections.singletonList(new JacksonJsonProvider(om)));
		server = sf.create();
		logger.info("Meta data REST stand-in at " + sf.getAddress());
		return sf.getAddress();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server.destroy();
			server = null;
		}
		em.close();
		db.close();
	}

	@OPTIONS
	public Response options() {
		return Response.ok().header("Allow", "OPTIONS, GET, POST, PUT, DELETE").build();
	}

	@GET
	@Path(MetaDataRestApiClient.PATH_OCCUPANCY)
	public synchronized DBOccupancy getOccupancy() {
		return new DBOccupancy(ps.count(), MAX_RECORDS);
	}

	@GET
	@Path(MetaDataRestApiClient.PATH_SESSIONS)
	public synchronized Response getPage(@QueryParam("pageNo") long pageNo, @QueryParam("pageSize") int pageSize,
			@QueryParam(MetaDataRestApiClient.QUERY_ORDER) @DefaultValue("LIFO") SessionMetaDataOrder order,
			@QueryParam("filter") List<String> filterXml) {
		if (pageNo <= 0 || pageSize <= 0) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		List<MetaDataCriteria> filters = new ArrayList<>();
		for (String xml : filterXml) {
			MetaDataCriteria c = MetaDataCriteriaUtility.fromXml(xml);
			if (c == null) {
				return Response.status(Response.Status.BAD_REQUEST).build();
			}
			filters.add(c);
		}
		MetaDataCriteria[] fa = filters.toArray(new MetaDataCriteria[0]);
		switch (order) {
		case FIFO:
			return Response.ok(ps.getFifo(pageNo, pageSize, fa)).build();
		case LIFO:
			return Response.ok(ps.getLifo(pageNo, pageSize, fa)).build();
		default:
			return Response.ok(ps.get(pageNo, pageSize, fa)).build();
		}
	}

	@POST
	@Path(MetaDataRestApiClient.PATH_SESSIONS)
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response create(SessionMetaData smd, @Context UriInfo uriInfo) {
		SessionMetaData dbSmd = ps.create(smd);
		return Response.created(uriInfo.getAbsolutePathBuilder().path(String.valueOf(dbSmd.getId())).build()).build();
	}

	@GET
	@Path(MetaDataRestApiClient.PATH_SESSION)
	public synchronized Response get(@PathParam("id") Long id) {
		SessionMetaData smd = ps.get(id);
		return (smd == null) ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(smd).build();
	}

	@DELETE
	@Path(MetaDataRestApiClient.PATH_SESSION)
	public synchronized Response remove(@PathParam("id") Long id) {
		SessionMetaData smd = ps.get(id);
		if (smd == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		ps.remove(smd);
		return Response.noContent().build();
	}

	@PUT
	@Path(MetaDataRestApiClient.PATH_LOCK)
	public synchronized Response setLock(@PathParam("id") Long id, @QueryParam(MetaDataRestApiClient.QUERY_VALUE) boolean isLock) {
		SessionMetaData smd = ps.get(id);
		if (smd == null || ps.setLockFlag(smd, isLock) == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.noContent().build();
	}

	@POST
	@Path(MetaDataRestApiClient.PATH_TAGS)
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response addTag(@PathParam("id") Long id, DataTag tag, @Context UriInfo uriInfo) {
		SessionMetaData smd = ps.get(id);
		Pair<SessionMetaData, DataTag> p = (smd == null) ? null : ps.addTag(smd, tag);
		if (p == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.created(uriInfo.getAbsolutePathBuilder().path(String.valueOf(p.getSecond().getId())).build()).build();
	}

	@PUT
	@Path(MetaDataRestApiClient.PATH_TAG)
	@Consumes(MediaType.APPLICATION_JSON)
	public synchronized Response updateTag(@PathParam("id") Long id, @PathParam("tagId") Long tagId, DataTag tag) {
		SessionMetaData smd = ps.get(id);
		tag.setId(tagId);
		if (smd == null || ps.updateTag(smd, tag) == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.noContent().build();
	}

	@DELETE
	@Path(MetaDataRestApiClient.PATH_TAG)
	public synchronized Response removeTag(@PathParam("id") Long id, @PathParam("tagId") Long tagId) {
		SessionMetaData smd = ps.get(id);
		DataTag tag = null;
		for (DataTag t : (smd == null) ? Collections.<DataTag>emptyList() : smd.getDataTags()) {
			if (t.getId().equals(tagId)) {
				tag = t;
			}
		}
		if (tag == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		ps.removeTag(smd, tag);
		return Response.noContent().build();
	}

	/**
	 * Usage: MetaDataRestServer &lt;port&gt; &lt;jdbc-uri&gt;
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: MetaDataRestServer <port> <jdbc-uri>   (e.g. jdbc:h2:mem:metadata)");
			System.exit(2);
		}
		MetaDataRestServer s = new MetaDataRestServer(URI.create(args[1]));
		System.out.println("Meta data REST stand-in at " + s.start(Integer.parseInt(args[0])));
		Thread.currentThread().join();
	}
}
