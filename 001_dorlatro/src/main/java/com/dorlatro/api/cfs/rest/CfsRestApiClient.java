package com.dorlatro.api.cfs.rest;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.dorlatro.cfs.CfsOccupancy;
import com.dorlatro.rest.RestApiClient;
import com.dorlatro.util.DateUtility;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

/**
 * Client of the CFS REST service, which keeps capture files the way a {@link com.dorlatro.cfs.Cfs} does:
 * <ul>
 * <li>OPTIONS {@value #PATH_API_VERSION}: is the service there;</li>
 * <li>GET {@value #PATH_API_VERSION}/{@value #PATH_OCCUPANCY}: the file store occupancy (JSON);</li>
 * <li>PUT, GET, DELETE {@value #PATH_API_VERSION}/{@value #PATH_CAPTURE}: store (application/octet-stream,
 * 201 or 204), fetch (200, 404 when missing) and remove (204, 404 when missing) one capture file.</li>
 * </ul>
 */
public class CfsRestApiClient
extends RestApiClient
{
	// URI constants
	public static final String PATH_CONTEXT = "/cfs";
	public static final String PATH_API_VERSION = "/rest/api/1";
	public static final String PATH_OCCUPANCY = "occupancy";
	public static final String PATH_CAPTURE = "captures/{sessionId}/{sourceId}/{ordinalPosition}/{extension}";

	private MultivaluedMap<String, String> headersMap;

	private MultivaluedMap<String, String> getHeaders() {
		if (headersMap == null) {
			headersMap = new MultivaluedHashMap<>();
			headersMap.add("user-agent", "DorlaTro-CFSRC");
		}
		headersMap.remove("date");
		headersMap.add("date", DateUtility.getSdfRFC5322().format(new Date()));
		return headersMap;
	}

	protected List<Object> getProviders() {
		List<Object> providers = new ArrayList<>();
		providers.add(new JacksonJsonProvider());
		return providers;
	}

	private static String getExtension(Path file) {
		String name = file.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return (dot < 0) ? "" : name.substring(dot + 1);
	}

	private void toCapture(String sessionId, String sourceId, long ordinalPosition, String extension) {
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION + "/" + PATH_CAPTURE, sessionId, sourceId, ordinalPosition, extension);
		wc = wc.headers(getHeaders());
	}

	public CfsRestApiClient(URI baseUri) {
		this(baseUri.toString());
	}

	public CfsRestApiClient(String baseAddress) {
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
	 * Gets the file store occupancy.
	 * @throws IOException if the service does not answer it
	 */
	public CfsOccupancy getOccupancy() throws IOException {
		wc = wc.reset();
		wc = wc.path(PATH_API_VERSION + "/" + PATH_OCCUPANCY);
		wc = wc.accept(MediaType.APPLICATION_JSON);
		wc = wc.headers(getHeaders());
		Response rsp = wc.get();
		if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
			rsp.close();
			throw new IOException("Cannot determine file store occupancy");
		}
		CfsOccupancy o = rsp.readEntity(CfsOccupancy.class);
		rsp.close();
		return o;
	}

	/**
	 * Stores a capture file; its extension names the capture's file type.
	 * @throws IOException if the file cannot be read or the service refuses it
	 */
	public void add(String sessionId, String sourceId, long ordinalPosition, Path file) throws IOException {
		toCapture(sessionId, sourceId, ordinalPosition, getExtension(file));
		wc = wc.type(MediaType.APPLICATION_OCTET_STREAM);
		if (logger.isDebugEnabled()) {
			logger.debug("CFS REST client PUT URI: " + wc.getCurrentURI().toString());
		}
		Response rsp;
		try (InputStream in = Files.newInputStream(file)) {
			rsp = wc.put(in);
		}
		int status = rsp.getStatus();
		rsp.close();
		if (status != Response.Status.CREATED.getStatusCode() && status != Response.Status.NO_CONTENT.getStatusCode()) {
			throw new IOException("Cannot store " + file + " (HTTP " + status + ")");
		}
	}

	/**
	 * Fetches a capture file into a temporary file, which the caller removes.
	 * @return the temporary file, or null if the service does not hold the capture
	 * @throws IOException if the file cannot be fetched
	 */
	public Path get(String sessionId, String sourceId, long ordinalPosition, String extension) throws IOException {
		toCapture(sessionId, sourceId, ordinalPosition, extension);
		wc = wc.accept(MediaType.APPLICATION_OCTET_STREAM);
		Response rsp = wc.get();
		try {
			if (rsp.getStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
				return null;
			}
			if (rsp.getStatus() != Response.Status.OK.getStatusCode()) {
				throw new IOException("Cannot fetch capture (HTTP " + rsp.getStatus() + ")");
			}
			Path p = Files.createTempFile("cfs", "." + extension);
			try (InputStream in = rsp.readEntity(InputStream.class)) {
				Files.copy(in, p, StandardCopyOption.REPLACE_EXISTING);
			}
			return p;
		} finally {
			rsp.close();
		}
	}

	/**
	 * Removes a capture file.
	 * @throws IOException if the service does not hold it or cannot remove it
	 */
	public void remove(String sessionId, String sourceId, long ordinalPosition, String extension) throws IOException {
		toCapture(sessionId, sourceId, ordinalPosition, extension);
		Response rsp = wc.delete();
		int status = rsp.getStatus();
		rsp.close();
		if (status != Response.Status.NO_CONTENT.getStatusCode()) {
			throw new IOException("Cannot remove capture (HTTP " + status + ")");
		}
	}
}
