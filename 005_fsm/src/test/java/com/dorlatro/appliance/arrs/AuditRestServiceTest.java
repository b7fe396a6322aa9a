package com.dorlatro.appliance.arrs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlatro.api.audit.repository.RestAuditRepositoryService;
import com.dorlatro.api.rmm.jmx.AuditRestServiceConfigurationMXBean;
import com.dorlatro.api.rmm.jmx.AuditRestServiceRmmClient;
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
import com.dorlatro.db.JdbcURI;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.search.ComparatorType;
import com.dorlatro.search.ConjunctionType;
import com.dorlatro.search.Page;
import com.dorlatro.util.DateUtility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.strategicgains.hyperexpress.HyperExpress;
import com.strategicgains.hyperexpress.domain.hal.HalResource;
import com.strategicgains.hyperexpress.domain.hal.HalResourceFactory;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceDeserializer;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceSerializer;

import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.management.JMX;

import org.apache.cxf.binding.BindingFactoryManager;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.jaxrs.JAXRSBindingFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.ext.search.SearchContextProvider;
import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.lifecycle.PerRequestResourceProvider;
import org.apache.cxf.jaxrs.swagger.Swagger2Feature;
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

	/** The REST server parts that ActivateAuditRestServiceAction starts once the licence is valid, on its configuration */
	private static JAXRSServerFactoryBean newServerFactory(AuditRestServiceConfigurationMXBean appConfig, String version) {
		HalResourceFactory halResourceFactory = new HalResourceFactory();
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/hal+json");
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/json");
		SimpleModule halModule = new SimpleModule();
		halModule.addSerializer(HalResource.class, new HalResourceSerializer());
		halModule.addDeserializer(HalResource.class, new HalResourceDeserializer());
		ObjectMapper om = new ObjectMapper();
		om.findAndRegisterModules();
		om.registerModule(halModule);
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		om.setDateFormat(DateUtility.getSdfURL());

		Swagger2Feature swaggerFeature = new Swagger2Feature();
		swaggerFeature.setTitle("Total Recall VR Audit REST API");
		swaggerFeature.setVersion("1");
		swaggerFeature.setSchemes(new String[] { "http" });
		swaggerFeature.setHost(appConfig.getHttpIp() + ":" + appConfig.getHttpPort());
		swaggerFeature.setBasePath("/audit");
		swaggerFeature.setResourcePackage("com.dorlatro.appliance.arrs");
		swaggerFeature.setScan(true);
		swaggerFeature.setPropertiesLocation("");
		swaggerFeature.setSupportSwaggerUi(true);

		Map<String, Object> jaxrsProps = new HashMap<>();
		jaxrsProps.put("search.query.parameter.name", "filter");
		jaxrsProps.put("search.date-format", "yyyyMMdd'T'HHmmss.SSSZ");
		jaxrsProps.put("search.timezone.support", "false");

		JAXRSServerFactoryBean factory = new JAXRSServerFactoryBean();
		factory.setProperties(jaxrsProps);
		factory.getFeatures().add(swaggerFeature);
		factory.setProvider(new JacksonJsonProvider(om));
		factory.setProvider(new SwaggerSerializers());
		factory.setProvider(new SearchContextProvider());
		factory.setProvider(new AuditDataSourceContextProvider());
		factory.setResourceClasses(AuditRestResourceFactory.class);
		factory.setResourceProvider(AuditRestResourceFactory.class, new PerRequestResourceProvider(AuditRestResourceFactory.class));
		MetadataMap<String, Object> headers = new MetadataMap<String, Object>();
		headers.putSingle("Server", "DorlaTro-ARRS/" + version);
		factory.getOutInterceptors().add(new ResponseHeaderInjector(headers));
		factory.setAddress("http://" + appConfig.getHttpIp() + ":" + appConfig.getHttpPort() + "/audit");
		BindingFactoryManager bfm = factory.getBus().getExtension(BindingFactoryManager.class);
		JAXRSBindingFactory bf = new JAXRSBindingFactory();
		bf.setBus(factory.getBus());
		bfm.registerBindingFactory(JAXRSBindingFactory.JAXRS_BINDING_ID, bf);
		return factory;
	}

	private static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	// A7, R1: the audit REST service, set up as its activation does past the licence check on the daemon's sample
	// settings, serves the repository client: add, page with order and filter, count, occupancy, delete
	@Test(timeout = 120000)
	public void testRestRepositoryAgainstAuditRestService() throws Exception {
		Path dir = Files.createTempDirectory("arrs");
		Path cfg = dir.resolve("arrs.properties");
		Files.copy(Paths.get("etc/arrs.properties"), cfg);

		// the daemon's context registers the configuration, here set to free loopback ports over JMX
		AuditRestServiceDaemonContext context = new AuditRestServiceDaemonContext();
		assertTrue(context.init(cfg.toString()));
		AuditRestServiceConfigurationMXBean appConfig = JMX.newMXBeanProxy(JMXAgent.getInstance().getMBeanServer(),
				AuditRestServiceRmmClient.getServiceConfigurationObjectName(), AuditRestServiceConfigurationMXBean.class);
		appConfig.setHttpPort(freePort());
		appConfig.setDbUri("jdbc:h2:tcp://127.0.0.1:" + freePort() + "/AuditDB");
		JdbcURI dbUri = JdbcURI.create(appConfig.getDbUri());
		org.h2.tools.Server dbServer = org.h2.tools.Server.createTcpServer("-tcpPort", Integer.toString(dbUri.getPort()),
				"-baseDir", dir.toString(), "-ifNotExists").start();
		AuditHTwoDB.getInstance().open(dbUri.getDbName(), appConfig.getDbUser(), appConfig.getDbPassword(), dbUri.getHost() + ":" + dbUri.getPort());
		JAXRSServerFactoryBean factory = newServerFactory(appConfig, new AuditRestServiceConfiguration(new AuditRestServiceProperties(cfg.toString())).getVersion());
		factory.setStart(false);
		Server server = factory.create();
		server.start();
		String baseUrl = "http://127.0.0.1:" + appConfig.getHttpPort() + "/audit";
		RestAuditRepositoryService repository = new RestAuditRepositoryService(baseUrl);
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + "/rest/api/1/occupancy").openConnection();
			assertEquals(200, c.getResponseCode());
			assertEquals("DorlaTro-ARRS/1.0.0", c.getHeaderField("Server"));
			c.disconnect();

			repository.open();
			long now = System.currentTimeMillis();
			repository.add(newEvent("a", AuditEventCategory.INFO, now - 3000));
			repository.add(newEvent("b", AuditEventCategory.WARN, now - 2000));
			repository.add(newEvent("c", AuditEventCategory.INFO, now - 1000));
			assertEquals(3, repository.count());
			assertEquals(new DBOccupancy(3, 1000000), repository.getDbOccupancy());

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
			dbServer.stop();
			context.fini();
			try (Stream<Path> s = Files.walk(dir)) {
				s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
		assertFalse(AuditHTwoDB.getInstance().isOpen());
	}
}
