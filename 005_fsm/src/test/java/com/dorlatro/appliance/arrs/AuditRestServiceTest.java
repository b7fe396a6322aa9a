package com.dorlatro.appliance.arrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.audit.repository.RestAuditRepositoryService;
import com.dorlatro.appliance.ardb.AuditHTwoDB;
import com.dorlatro.appliance.daemon.arrs.AuditRestServiceDaemonContext;
import com.dorlatro.appliance.rest.ResponseHeaderInjector;
import com.dorlatro.audit.AuditEvent;
import com.dorlatro.audit.AuditEventCategory;
import com.dorlatro.audit.AuditEventOrder;
import com.dorlatro.audit.AuditEventPriority;
import com.dorlatro.audit.search.AuditEventAttribute;
import com.dorlatro.audit.search.AuditEventCategoryCriterion;
import com.dorlatro.audit.search.AuditEventCriteria;
import com.dorlatro.audit.search.AuditEventCriterionGroup;
import com.dorlatro.db.DBOccupancy;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.strategicgains.hyperexpress.HyperExpress;
import com.strategicgains.hyperexpress.domain.hal.HalResource;
import com.strategicgains.hyperexpress.domain.hal.HalResourceFactory;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceDeserializer;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceSerializer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.ext.search.SearchContextProvider;
import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.lifecycle.PerRequestResourceProvider;
import org.junit.Test;

public class AuditRestServiceTest {

	private static AuditEvent newEvent(String subject, AuditEventCategory category, long time) {
		AuditEvent ae = new AuditEvent();
		ae.setEventDateTime(new Date(time));
		ae.setEventCategory(category);
		ae.setEventPriority(AuditEventPriority.LOW);
		ae.setEventSource("test");
		ae.setEventActor("test");
		ae.setEventAction("Post");
		ae.setActionSubject(subject);
		return ae;
	}

	private static List<String> subjects(Page<AuditEvent> page) {
		List<String> subjects = new ArrayList<>();
		for (AuditEvent ae : page.getPageItems()) {
			subjects.add(ae.getActionSubject());
		}
		return subjects;
	}

	/** The REST server parts that ActivateAuditRestServiceAction starts once the licence is valid */
	private static JAXRSServerFactoryBean newServerFactory(String address) {
		HalResourceFactory halResourceFactory = new HalResourceFactory();
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/hal+json");
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/json");
		SimpleModule halModule = new SimpleModule();
		halModule.addSerializer(HalResource.class, new HalResourceSerializer());
		halModule.addDeserializer(HalResource.class, new HalResourceDeserializer());
		ObjectMapper om = new ObjectMapper();
		om.registerModule(halModule);
		om.setDateFormat(DateUtility.getSdfURL());

		Map<String, Object> jaxrsProps = new HashMap<>();
		jaxrsProps.put("search.query.parameter.name", "filter");
		jaxrsProps.put("search.date-format", "yyyyMMdd'T'HHmmss.SSSZ");
		jaxrsProps.put("search.timezone.support", "false");

		JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setProperties(jaxrsProps);
		factory.setProvider(new JacksonJsonProvider(om));
		factory.setProvider(new SearchContextProvider());
		factory.setProvider(new AuditDataSourceContextProvider());
		factory.setResourceClasses(AuditRestResourceFactory.class);
		factory.setResourceProvider(AuditRestResourceFactory.class, new PerRequestResourceProvider(AuditRestResourceFactory.class));
		MetadataMap<String, Object> headers = new MetadataMap<String, Object>();
		headers.putSingle("Server", "DorlaTro-ARRS/test");
		factory.getOutInterceptors().add(new ResponseHeaderInjector(headers));
		factory.setAddress(address);
		return factory;
	}

	// A7, R1: the audit REST service serves the repository client: add, page with order and filter, count, occupancy, delete
	@Test(timeout = 120000)
	public void testRestRepositoryAgainstAuditRestService() throws Exception {
		Path dir = Files.createTempDirectory("arrs");
		Path cfg = dir.resolve("arrs.properties");
		int port;
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		Files.write(cfg, ("version=1\narrs.http.port=" + port + "\narrs.db.capacity=50\n").getBytes());
		String baseUrl = "http://127.0.0.1:" + port + "/audit";

		// the daemon's context registers the configuration; the activation would then open the DB and the server
		AuditRestServiceDaemonContext context = new AuditRestServiceDaemonContext();
		assertTrue(context.init(cfg.toString()));
		AuditHTwoDB.getInstance().open(URI.create("jdbc:h2:" + dir.toAbsolutePath() + "/AuditDB"), "sa", "sa");
		JAXRSServerFactoryBean factory = newServerFactory(baseUrl);
		Server server = factory.create();
		RestAuditRepositoryService repository = new RestAuditRepositoryService(baseUrl);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/rest/api/1/occupancy").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("DorlaTro-ARRS/test", c.getHeaderField("Server"));
			c.disconnect();

			repository.open();
			long now = System.currentTimeMillis();
			repository.add(newEvent("a", AuditEventCategory.INFO, now - 3000));
			repository.add(newEvent("b", AuditEventCategory.WARN, now - 2000));
			repository.add(newEvent("c", AuditEventCategory.INFO, now - 1000));
			assertEquals(3, repository.count());
			assertEquals(new DBOccupancy(3, 50), repository.getDbOccupancy());

			Page<AuditEvent> page = repository.get(1, 2, AuditEventOrder.FIFO);
			assertEquals(3, page.getItemsAvailable());
			assertEquals(2, page.getPagesAvailable());
			assertEquals(List.of("a", "b"), subjects(page));
			assertEquals(List.of("c", "b"), subjects(repository.get(1, 2, AuditEventOrder.LIFO)));

			AuditEventCriterionGroup group = new AuditEventCriterionGroup();
			group.getCriterionList().add(new AuditEventCategoryCriterion(AuditEventAttribute.AUDIT_EVENT_CATEGORY, ComparatorType.IS, AuditEventCategory.INFO));
			AuditEventCriteria infoOnly = new AuditEventCriteria();
			infoOnly.getCriterionGroupList().add(group);
			page = repository.get(1, 10, AuditEventOrder.LIFO, infoOnly);
			assertEquals(List.of("c", "a"), subjects(page));
			// two criteria joined by OR: the client joins the FIQL conditions by their conjunctions
			AuditEventCriterionGroup either = new AuditEventCriterionGroup();
			either.getCriterionList().add(new AuditEventCategoryCriterion(AuditEventAttribute.AUDIT_EVENT_CATEGORY, ComparatorType.IS, AuditEventCategory.WARN));
			either.getCriterionList().add(new AuditEventCategoryCriterion(ConjunctionType.OR, AuditEventAttribute.AUDIT_EVENT_CATEGORY, ComparatorType.IS, AuditEventCategory.INFO));
			AuditEventCriteria warnOrInfo = new AuditEventCriteria();
			warnOrInfo.getCriterionGroupList().add(either);
			assertEquals(List.of("a", "b", "c"), subjects(repository.get(1, 10, AuditEventOrder.FIFO, warnOrInfo)));

			repository.remove(page.getPageItems().get(0));
			assertEquals(List.of("a", "b"), subjects(repository.get(1, 10, AuditEventOrder.FIFO)));
			assertEquals(2, repository.count());
		} finally {
			repository.close();
			server.destroy();
			factory.getBus().shutdown(true);
			HyperExpress.reset();
			AuditHTwoDB.getInstance().close();
			context.fini();
			try (Stream<Path> s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		assertFalse(AuditHTwoDB.getInstance().isOpen());
	}
}
