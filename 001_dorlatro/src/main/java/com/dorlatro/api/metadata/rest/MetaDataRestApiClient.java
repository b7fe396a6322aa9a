package com.dorlatro.api.metadata.rest;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.metadata.DataTag;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.SessionMetaDataOrder;
import com.dorlatro.metadata.search.MetaDataCriteria;
import com.dorlatro.metadata.search.MetaDataCriteriaUtility;
import com.dorlatro.rest.RestApiClient;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Client of the meta data REST service (JSON bodies):
 * <ul>
 * <li>OPTIONS {@value #PATH_API_VERSION}: is the service there;</li>
 * <li>GET {@value #PATH_API_VERSION}/{@value #PATH_OCCUPANCY}: the meta data DB occupancy;</li>
 * <li>GET {@value #PATH_API_VERSION}/{@value #PATH_SESSIONS}?pageNo&amp;pageSize&amp;order&amp;filter*: a page of
 * session meta data, each filter the XML of a {@link MetaDataCriteria} (all of them apply);</li>
 * <li>POST {@value #PATH_API_VERSION}/{@value #PATH_SESSIONS}: add session meta data (201 and its location);</li>
 * <li>GET, DELETE {@value #PATH_API_VERSION}/{@value #PATH_SESSION}: one session's meta data (404 when missing);</li>
 * <li>PUT {@value #PATH_API_VERSION}/{@value #PATH_LOCK}?value=true|false: set its lock flag (204);</li>
 * <li>POST {@value #PATH_API_VERSION}/{@value #PATH_TAGS}: add a data tag (201);
 * PUT, DELETE {@value #PATH_API_VERSION}/{@value #PATH_TAG}: update or remove one (204).</li>
 * </ul>
 */
public class MetaDataRestApiClient
extends RestApiClient
{
	// API constants
	public static final String QUERY_ORDER = "order";
	public static final String QUERY_VALUE = "value";

	// URI constants
	public static final String PATH_CONTEXT = "/metadata";
	public static final String PATH_API_VERSION = "/rest/api/1";
	public static final String PATH_OCCUPANCY = "occupancy";
	public static final String PATH_SESSIONS = "sessions";
	public static final String PATH_SESSION = PATH_SESSIONS + "/{id}";
	public static final String PATH_LOCK = PATH_SESSION + "/lock";
	public static final String PATH_TAGS = PATH_SESSION + "/tags";
	public static final String PATH_TAG = PATH_TAGS + "/{tagId}";

	private MultivaluedMap<String, String> headersMap;

	private MultivaluedMap<String, String> getHeaders() {
		if (headersMap == null) {
			headersMap = new MultivaluedHashMap<>();
			headersMap.add("user-agent", "DorlaTro-MDRC");
		}
		headersMap.remove("date");
		headersMap.add("date", DateUtility.getSdfRFC5322().format(new Date()));
		return headersMap;
	}

	protected List<Object> getProviders() {
		ObjectMapper om = new ObjectMapper();
		om.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		List<Object> providers = new ArrayList<>();
		providers.add(new JacksonJsonProvider(om));
		return providers;
	}

	private void to(String path, Object... values) {
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION + "/" + path, values);
		wc = wc.accept(MediaType.APPLICATION_JSON);
		wc = wc.headers(getHeaders());
		if (logger.isDebugEnabled()) {
			logger.debug("Meta data REST client URI: " + wc.getCurrentURI().toString());
		}
	}

	private static boolean isStatus(Response rsp, Response.Status status) {
		boolean is = rsp.getStatus() == status.getStatusCode();
		if (!is) {
			logger.error("Meta data REST service answered HTTP " + rsp.getStatus());
		}
		rsp.close();
		return is;
	}

	public MetaDataRestApiClient(URI baseUri) {
		this(baseUri.toString());
	}

	public MetaDataRestApiClient(String baseAddress) {
		super(baseAddress);
		HTTPClientPolicy clientPolicy = getClientPolicy();
		if (clientPolicy == null)
			clientPolicy = new HTTPClientPolicy();
		clientPolicy.setConnectionTimeout(60 * 1000l); // 60,000ms = 1m
		clientPolicy.setReceiveTimeout(120 * 1000l);   // 120,000ms = 2m
		setClientPolicy(clientPolicy);
	}

	public Response options() {
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION);
		wc = wc.headers(getHeaders());
		return wc.options();
	}

	/**
	 * Gets the meta data DB occupancy.
	 * @throws IOException if the service does not answer it
	 */
	public DBOccupancy getOccupancy() throws IOException {
		to(PATH_OCCUPANCY);
		Response rsp = wc.get();
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			rsp.close();
			throw new IOException("Cannot determine meta data DB occupancy");
		}
		DBOccupancy o = rsp.readEntity(DBOccupancy.class);
		rsp.close();
		return o;
	}

	/**
	 * Gets a page of session meta data
	 * @param pageNo The page number of the result set; the first page number is 1
	 * @param pageSize The number of items in the paged result set
	 */
	public Page<SessionMetaData> getSessionMetaData(long pageNo, int pageSize, SessionMetaDataOrder order, MetaDataCriteria... filters) {
		if (pageNo <= 0)
			throw new IllegalArgumentException("Page number must be > 0");
		if (pageSize <= 0)
			throw new IllegalArgumentException("Page size must be > 0");

		to(PATH_SESSIONS);
		wc = wc.query("pageNo", pageNo).query("pageSize", pageSize)
			.query(QUERY_ORDER, (order != null) ? order.name() : SessionMetaDataOrder.LIFO.name());
		if (filters != null) {
			for (MetaDataCriteria c : filters) {
				if (c != null) {
					wc = wc.query("filter", MetaDataCriteriaUtility.toXml(c, false));
				}
			}
		}
		Response rsp = wc.get();
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			rsp.close();
			throw new IllegalStateException("Cannot fetch meta data (HTTP " + rsp.getStatus() + ")");
		}
		Page<SessionMetaData> page = rsp.readEntity(new GenericType<Page<SessionMetaData>>() {});
		rsp.close();
		return page;
	}

	/**
	 * @return the session meta data with the given ID, or null if there is none
	 */
	public SessionMetaData getSessionMetaData(Long id) {
		to(PATH_SESSION, id);
		Response rsp = wc.get();
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			rsp.close();
			return null;
		}
		SessionMetaData smd = rsp.readEntity(SessionMetaData.class);
		rsp.close();
		return smd;
	}

	/**
	 * @return the location of the added session meta data, or null if it was not added
	 */
	public URI createSessionMetaData(SessionMetaData smd) {
		to(PATH_SESSIONS);
		Response rsp = wc.post(Entity.json(smd));
		URI location = (rsp.getStatus() == Response.Status.CREATED.getStatusCode()) ? rsp.getLocation() : null;
		rsp.close();
		return location;
	}

	public boolean removeSessionMetaData(SessionMetaData smd) {
		to(PATH_SESSION, smd.getId());
		return isStatus(wc.delete(), Response.Status.NO_CONTENT);
	}

	public boolean setLockFlag(SessionMetaData smd, boolean isLock) {
		to(PATH_LOCK, smd.getId());
		wc = wc.query(QUERY_VALUE, isLock);
		return isStatus(wc.put(null), Response.Status.NO_CONTENT);
	}

	/**
	 * @return the location of the added data tag, or null if it was not added
	 */
	public URI createDataTag(SessionMetaData smd, DataTag tag) {
		to(PATH_TAGS, smd.getId());
		Response rsp = wc.post(Entity.json(tag));
		URI location = (rsp.getStatus() == Response.Status.CREATED.getStatusCode()) ? rsp.getLocation() : null;
		rsp.close();
		return location;
	}

	public boolean updateDataTag(SessionMetaData smd, DataTag tag) {
		to(PATH_TAG, smd.getId(), tag.getId());
		return isStatus(wc.put(Entity.json(tag)), Response.Status.NO_CONTENT);
	}

	public boolean removeDataTag(SessionMetaData smd, DataTag tag) {
		to(PATH_TAG, smd.getId(), tag.getId());
		return isStatus(wc.delete(), Response.Status.NO_CONTENT);
	}
}
