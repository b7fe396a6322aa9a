/*
 * Stand-in for the outside CFS REST service (the capture file store server), which is not part of this project.
 */
package com.dorlatro.stubs.servers;

import com.dorlatro.api.cfs.rest.CfsRestApiClient;
import com.dorlatro.cfs.Cfs;
import com.dorlatro.cfs.CfsCapture;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PUT;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * STAND-IN for the outside CFS REST service (the capture file store server), which is not part of this
 * project. It serves only the endpoints {@link CfsRestApiClient} calls, below
 * http://127.0.0.1:port{@value CfsRestApiClient#PATH_CONTEXT}, and keeps the capture files for real in a
 * folder through this project's own {@link Cfs}.
 */
@javax.ws.rs.Path(CfsRestApiClient.PATH_API_VERSION)
public class CfsRestServer {

	private static Logger logger = LoggerFactory.getLogger(CfsRestServer.class);

	private final Cfs cfs;
	private Server server;

	public CfsRestServer(Path folder) throws IOException {
		this.cfs = new Cfs(new Path[] { Files.createDirectories(folder) });
	}

	/**
	 * Starts serving on 127.0.0.1.
	 * @return the base address the clients use
	 */
	public String start(int port) {
		JAXRSServerFactoryBean sf = new JAXRSServerFactoryBean();
		sf.setAddress("http://127.0.0.1:" + port + CfsRestApiClient.PATH_CONTEXT);
		sf.setServiceBean(this);
		sf.setProviders(Collections.singletonList(new JacksonJsonProvider()));
		server = sf.create();
		logger.info("CFS REST stand-in at " + sf.getAddress());
		return sf.getAddress();
	}

	public void stop() {
		if (server != null) {
			server.stop();
			server.destroy();
			server = null;
		}
	}

	@OPTIONS
	public Response options() {
		return Response.ok().header("Allow", "OPTIONS, GET, PUT, DELETE").build();
	}

	@GET
	@javax.ws.rs.Path(CfsRestApiClient.PATH_OCCUPANCY)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getOccupancy() throws IOException {
		return Response.ok(cfs.getOccupancy()).build();
	}

	@PUT
	@javax.ws.rs.Path(CfsRestApiClient.PATH_CAPTURE)
	public Response add(@PathParam("sessionId") String sessionId, @PathParam("sourceId") String sourceId,
			@PathParam("ordinalPosition") long ordinalPosition, @PathParam("extension") String extension,
			InputStream body) throws IOException {
		boolean replaced = cfs.get(sessionId, sourceId, ordinalPosition, extension) != null;
		Path tmp = Files.createTempFile("cfs-upload", "." + extension);
		try {
			Files.copy(body, tmp, StandardCopyOption.REPLACE_EXISTING);
			cfs.add(sessionId, sourceId, ordinalPosition, tmp);
		} finally {
			Files.delete(tmp);
		}
		return Response.status(replaced ? Response.Status.NO_CONTENT : Response.Status.CREATED).build();
	}

	@GET
	@javax.ws.rs.Path(CfsRestApiClient.PATH_CAPTURE)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response get(@PathParam("sessionId") String sessionId, @PathParam("sourceId") String sourceId,
			@PathParam("ordinalPosition") long ordinalPosition, @PathParam("extension") String extension) throws IOException {
		CfsCapture c = cfs.get(sessionId, sourceId, ordinalPosition, extension);
		if (c == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		return Response.ok(c.getPath().toFile(), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	@DELETE
	@javax.ws.rs.Path(CfsRestApiClient.PATH_CAPTURE)
	public Response remove(@PathParam("sessionId") String sessionId, @PathParam("sourceId") String sourceId,
			@PathParam("ordinalPosition") long ordinalPosition, @PathParam("extension") String extension) throws IOException {
		if (cfs.get(sessionId, sourceId, ordinalPosition, extension) == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		cfs.remove(sessionId, sourceId, ordinalPosition, extension);
		return Response.noContent().build();
	}

	/**
	 * Usage: CfsRestServer &lt;port&gt; &lt;folder&gt;
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: CfsRestServer <port> <folder>");
			System.exit(2);
		}
		CfsRestServer s = new CfsRestServer(Paths.get(args[1]));
		System.out.println("CFS REST stand-in at " + s.start(Integer.parseInt(args[0])));
		Thread.currentThread().join();
	}
}
