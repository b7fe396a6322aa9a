/*
 * Brings the audit REST service up for the state machine, returning pass(input) only when every
 * step succeeds and fail(input) at the first failure. The steps run in a fixed order: licence
 * check, session count, audit DB open and probe, Jackson/HAL and Swagger setup, creation and start
 * of the CXF JAX-RS server, then scheduling a licence expiry event on a new FsmTimer. Everything
 * it creates is stored in the shared AuditRestServiceFsmContext so that
 * DeactivateAuditRestServiceAction can release it later.
 */
package com.dorlatro.appliance.arrs.fsm;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.strategicgains.hyperexpress.HyperExpress;
import com.strategicgains.hyperexpress.domain.hal.HalResource;
import com.strategicgains.hyperexpress.domain.hal.HalResourceFactory;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceDeserializer;
import com.strategicgains.hyperexpress.serialization.jackson.HalResourceSerializer;
import com.dorlatro.appliance.ardb.AuditHTwoDB;
import com.dorlatro.appliance.arrs.AuditDataSourceContextProvider;
import com.dorlatro.appliance.arrs.AuditRestResourceFactory;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.appliance.rest.ResponseHeaderInjector;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.license.LicenseValidator;
import com.dorlatro.util.DateUtility;

import io.swagger.jaxrs.listing.SwaggerSerializers;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManager;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.cxf.binding.BindingFactoryManager;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.jaxrs.JAXRSBindingFactory;
import org.apache.cxf.jaxrs.JAXRSServerFactoryBean;
import org.apache.cxf.jaxrs.ext.search.SearchContextProvider;
import org.apache.cxf.jaxrs.impl.MetadataMap;
import org.apache.cxf.jaxrs.lifecycle.PerRequestResourceProvider;
import org.apache.cxf.jaxrs.swagger.Swagger2Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivateAuditRestServiceAction
	extends FsmPassFailAction<Object>
{
	private static Logger logger = LoggerFactory.getLogger(ActivateAuditRestServiceAction.class);

	private AuditRestServiceFsmContext fsmContext;

	public ActivateAuditRestServiceAction(AuditRestServiceFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition)
	{
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
	}

	public FsmTransition execute(Object input)
	{
		if (logger.isDebugEnabled())
			logger.debug("Activating Audit REST Service ...");

		// Validate the license
		LicenseValidator licenseValidator = new LicenseValidator(fsmContext.appConfig);
		// The validator built from the application configuration is tried first, and the appliance
		// validator only gets a chance if that one rejects. Whichever validator passes stays in
		// licenseValidator and also supplies the session count and expiry date used below.
		if (!licenseValidator.isValid())
		{
			licenseValidator = new ApplianceLicenseValidator();
			if (!licenseValidator.isValid())
			{
				logger.error("Invalid activation license");
				return fail(input);
			}
		}

		// Check the number of supported sessions allowed by the license
		int maxSessions = licenseValidator.getSessions(ApplianceLicenseConstants.SCF_ARRS_SESSIONS);
		// A count of zero or a negative count both fail activation, so the service never starts
		// with fewer than one allowed session. Otherwise maxSessions is only logged here.
		if (maxSessions <= 0)
		{
			logger.warn("Activation license allows for 0 concurrent sessions");
			return fail(input);
		}
		logger.info("Activation license allows for " + maxSessions + " concurrent sessions");

		// Open the audit DB
		try
		{
			// The DB address is the configured host and port joined with a colon. Any exception
			// from open ends activation through fail(input).
			AuditHTwoDB.getInstance().open(fsmContext.appConfig.getDbName(), fsmContext.appConfig.getDbUser(), fsmContext.appConfig.getDbPassword(),
				fsmContext.appConfig.getDbIp() + ":" + fsmContext.appConfig.getDbPort());
		}
		catch (Exception e)
		{
			logger.error("Cannot access the Audit DB", e);
			return fail(input);
		}

		// Test the audit DB is accessible
		EntityManager em = AuditHTwoDB.getInstance().createEntityManager(true);
		// The entity manager is only a probe and is closed on both paths. A null or closed entity
		// manager means the DB is unusable.
		if ((em == null) || (!em.isOpen()))
		{
			logger.error("Cannot access the Audit DB");
			if (em != null)
				em.close();
			return fail(input);
		}
		em.close();

		// Initialise the REST service factories and providers
		HalResourceFactory halResourceFactory = new HalResourceFactory();
		// The same HAL factory is registered for both media types, so plain JSON requests are also
		// served HAL resources.
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/hal+json");
		HyperExpress.registerResourceFactoryStrategy(halResourceFactory, "application/json");
		SimpleModule halModule = new SimpleModule();
		halModule.addSerializer(HalResource.class, new HalResourceSerializer());
		halModule.addDeserializer(HalResource.class, new HalResourceDeserializer());
		// Initialise the REST service Jackson module
		ObjectMapper om = new ObjectMapper();
		// Modules found on the classpath are registered before the HAL module. NON_NULL leaves
		// null fields out of responses, and dates use the DateUtility format.
		om.findAndRegisterModules();
		om.registerModule(halModule);
		om.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		om.setDateFormat(DateUtility.getSdfURL());
		JacksonJsonProvider jsonProvider = new JacksonJsonProvider(om);

		// Initialise the Swagger feature
		Swagger2Feature swaggerFeature = new Swagger2Feature();
		swaggerFeature.setTitle("Total Recall VR Audit REST API");
		swaggerFeature.setVersion("1");
		swaggerFeature.setDescription("REST API to access and manage Total Recall VR audit events");
		swaggerFeature.setContact("api@vendor.example");
		swaggerFeature.setLicense("Example Vendor Pty Ltd API License");
		swaggerFeature.setLicenseUrl("http://www.vendor.example/licenses");
		swaggerFeature.setSchemes(new String[] { "http" });
		// The Swagger host and the server address below are both built from httpIp and httpPort,
		// and the base path matches the /audit suffix of that address. These values must be
		// changed together.
		swaggerFeature.setHost(fsmContext.appConfig.getHttpIp() + ":" + fsmContext.appConfig.getHttpPort());
		swaggerFeature.setBasePath("/audit");
		swaggerFeature.setResourcePackage("com.dorlatro.appliance.arrs");
		swaggerFeature.setScan(true);
		swaggerFeature.setPropertiesLocation("");
		swaggerFeature.setSupportSwaggerUi(true);

		// Initialise the REST service properties
		Map<String, Object> jaxrsProps = new HashMap<>();
		// CXF search settings: search expressions are read from the filter query parameter, dates
		// inside them use the given pattern, and timezone support is switched off.
		jaxrsProps.put("search.query.parameter.name", "filter");
		jaxrsProps.put("search.date-format", "yyyyMMdd'T'HHmmss.SSSZ");
		jaxrsProps.put("search.timezone.support", "false");


		// Initialise the REST service
		fsmContext.jaxrsServerFactory = new JAXRSServerFactoryBean();
		fsmContext.jaxrsServerFactory.setProperties(jaxrsProps);
		// Pretty-printed message logging is only added when HTTP tracing is enabled in the
		// configuration.
		if (fsmContext.appConfig.isHttpTrace())
		{
			LoggingFeature logFeature = new LoggingFeature();
			logFeature.setPrettyLogging(true);
			fsmContext.jaxrsServerFactory.getFeatures().add(logFeature);
		}
		fsmContext.jaxrsServerFactory.getFeatures().add(swaggerFeature);
		fsmContext.jaxrsServerFactory.setProvider(jsonProvider);
		fsmContext.jaxrsServerFactory.setProvider(new SwaggerSerializers());
		fsmContext.jaxrsServerFactory.setProvider(new SearchContextProvider());
		fsmContext.jaxrsServerFactory.setProvider(new AuditDataSourceContextProvider());

		// Add the resource classes
		fsmContext.jaxrsServerFactory.setResourceClasses(new Class<?>[] { AuditRestResourceFactory.class });
		// PerRequestResourceProvider gives each request its own new AuditRestResourceFactory
		// instance.
		fsmContext.jaxrsServerFactory.setResourceProvider(AuditRestResourceFactory.class, new PerRequestResourceProvider(AuditRestResourceFactory.class));

		// Initialise the response headers
		MultivaluedMap<String, Object> rsponseHeaders = new MetadataMap<String, Object>();
		// The Server header carries the configured version and is handed to ResponseHeaderInjector
		// on the outbound interceptor chain.
		rsponseHeaders.putSingle("Server", "DorlaTro-ARRS/" + fsmContext.appConfig.getVersion());
		fsmContext.jaxrsServerFactory.getOutInterceptors().add(new ResponseHeaderInjector(rsponseHeaders));

		// Configure the address
		fsmContext.jaxrsServerFactory.setAddress("http://" + fsmContext.appConfig.getHttpIp() + ":" + fsmContext.appConfig.getHttpPort() + "/audit");

		// Configure JAX-RS binding
		BindingFactoryManager bfm = (BindingFactoryManager) fsmContext.jaxrsServerFactory.getBus().getExtension(BindingFactoryManager.class);
		// The JAX-RS binding factory is registered on the factory's bus under the JAX-RS binding
		// id before create() is called, so server creation can resolve that binding.
		JAXRSBindingFactory bf = new JAXRSBindingFactory();
		bf.setBus(fsmContext.jaxrsServerFactory.getBus());
		bfm.registerBindingFactory(JAXRSBindingFactory.JAXRS_BINDING_ID, bf);

		// Start the REST service
		fsmContext.jaxrsServerFactory.setStart(false);
		// Because setStart(false) is set just above, create() builds the endpoint without starting
		// it, and the endpoint is started explicitly on the next line.
		fsmContext.jaxrsServer = fsmContext.jaxrsServerFactory.create();
		fsmContext.jaxrsServer.start();

		// Instantiate the FSM timer
		fsmContext.fsmTimer = new FsmTimer();

		// Schedule license expiry
		Date expiryDate = licenseValidator.getLicense().getExpiryDate();
		// With no expiry date, no expiry event is scheduled and licenseEventFuture is cleared.
		if (expiryDate != null)
		{
			long msToExpire = expiryDate.getTime() - System.currentTimeMillis();
			// The delay is expiry time minus now. For example, an expiry 3,600,000 ms ahead
			// schedules the event one hour out. Zero or a negative value means the licence has
			// already expired, and activation fails at this point.
			if (msToExpire <= 0)
			{
				logger.error("Expired license passed validation check!?");
				return fail(input);
			}
			logger.info("Scheduling License Expiry Event on " + (DateUtility.getSdfISO8601().format(expiryDate)));

			// Set the timer to send an expired license event to the FSM
			FsmEventDispatcher licenseEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(), new FsmEvent(AuditRestServiceFsm.LICENCE_EXPIRY_EVENT_ID));
			// When the timer fires, the dispatcher feeds LICENCE_EXPIRY_EVENT_ID to this FSM, and
			// the active state maps that event to a transition to state 1. The future is kept in
			// the context so deactivation can cancel it.
			fsmContext.licenseEventFuture = fsmContext.fsmTimer.schedule(licenseEventDispatcher, msToExpire, TimeUnit.MILLISECONDS);
		}
		else
		{
			fsmContext.licenseEventFuture = null;
		}

		if (logger.isDebugEnabled())
			logger.debug("Audit REST Service is now active");
		return pass(input);
	}
}
