/*
 * Brings the SIP media server up as one FSM action by building every shared service into
 * SipMediaServerFsmContext in dependency order. The order is audit logging, license checks, the
 * session-topic IPC producer, RTP address allocation, the SDP and SIP helpers, the SIP stack and
 * provider, the SUA and RUA contexts and maps, and the FSM timer with an optional license-expiry
 * event. Later objects are built from earlier ones, so the steps cannot be reordered freely. Most
 * failing steps log an error and return the fail outcome at once, leaving whatever earlier steps
 * stored in the context. Only a run that reaches the end returns the pass outcome.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBinding;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUAContext;
import com.dorlatro.appliance.sipms.rua.ais.AisUserRegistrationUA;
import com.dorlatro.appliance.sipms.rua.issi.IssiUserRegistrationUA;
import com.dorlatro.appliance.sipms.rua.sip.SipUserRegistrationUA;
import com.dorlatro.appliance.sipms.sdp.SipSessionSdpHelper;
import com.dorlatro.appliance.sipms.sip.SipSessionSipHelper;
import com.dorlatro.appliance.sipms.sua.SipServiceUAContext;
import com.dorlatro.audit.log.LogFileAuditEventLogger;
import com.dorlatro.fsm.FsmEvent;
import com.dorlatro.fsm.FsmEventDispatcher;
import com.dorlatro.fsm.FsmPassFailAction;
import com.dorlatro.fsm.FsmTimer;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.BufferedIpcMessageSender;
import com.dorlatro.ipc.IpcException;
import com.dorlatro.ipc.IpcMessageSender;
import com.dorlatro.ipc.IpcMessageSenderFactory;
import com.dorlatro.ipc.IpcMessageTracer;
import com.dorlatro.ipc.topic.session.SessionTopicSeqNoGenerator;
import com.dorlatro.jmx.JMXAgent;
import com.dorlatro.license.LicenseValidator;
import com.dorlatro.license.l4j.infinity.InfinityProductLicenseConstants;
import com.dorlatro.protocol.rtp.nio.RtpSocketAddressAllocator;
import com.dorlatro.protocol.sip.SipServerLogger;
import com.dorlatro.protocol.sip.SipStackLogger;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.NetUtility;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TooManyListenersException;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXServiceURL;
import javax.sip.InvalidArgumentException;
import javax.sip.ListeningPoint;
import javax.sip.ObjectInUseException;
import javax.sip.PeerUnavailableException;
import javax.sip.SipException;
import javax.sip.SipFactory;
import javax.sip.TransportAlreadySupportedException;
import javax.sip.TransportNotSupportedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no state of its own besides the shared context; every result is written into fsmContext,
 * which DeactivateSipmsAction later tears down.
 */
class ActivateSipmsAction extends FsmPassFailAction<Object> {
	
	private static Logger logger = LoggerFactory.getLogger(ActivateSipmsAction.class);

	private SipMediaServerFsmContext fsmContext;

	public ActivateSipmsAction(SipMediaServerFsmContext fsmContext) {
		this.fsmContext = fsmContext;
	}
	
	/**
	 * Hands the pass and fail transitions to FsmPassFailAction, whose pass(o) and fail(o) are the
	 * only return paths of execute.
	 */
	public ActivateSipmsAction(SipMediaServerFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition) {
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
	}

	public FsmTransition execute(Object o) {
		
		if (logger.isDebugEnabled()) logger.debug("Activating SIP Media Server ...");
		
		// The IPC audit logger is stored in the context and also added to noticeLog. Any loggers
		// already in noticeLog are removed first, and a file logger joins only when debug logging
		// is on.
		fsmContext.noticeLogger = new IpcAuditEventLogger(fsmContext.appConfig.getIpcUri(), fsmContext.appConfig.getIpcAuditTopic(), fsmContext.appConfig.getIpcAuditTopicClientId());
		fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());
		fsmContext.noticeLog.removeAllLoggers();
		if (logger.isDebugEnabled()) fsmContext.noticeLog.addLogger(new LogFileAuditEventLogger());
		fsmContext.noticeLog.addLogger(fsmContext.noticeLogger);
		fsmContext.noticeLog.open();
		// A failed open only produces a warning; activation continues without audit events.
		if (!fsmContext.noticeLog.isLogging()) logger.warn("Audit log is not available - audit events will NOT be created");
		
		// Validate activation licence
		LicenseValidator licenseValidator = new ApplianceLicenseValidator();
		// The appliance validator is tried first, and a validator built from appConfig is tried
		// only if it rejects. Activation fails only when both reject, and whichever validator is
		// left supplies the session count and expiry date below.
		if (!licenseValidator.isValid()) {
			licenseValidator = new LicenseValidator(fsmContext.appConfig);
			if (!licenseValidator.isValid()) {
				logger.error("Invalid activation license");
				return fail(o);
			}
		}
		
		// Get SCF shortcode for concurrent sessions
		String scfSessions = InfinityProductLicenseConstants.SCF_SIPMS_SESSIONS;
		// With a JMX service URL, the shortcode is SCF_SESSIONS_BASE plus the text after the URL's
		// last slash, with dots turned into hyphens. For example, a URL ending in "/node.1" gives
		// SCF_SESSIONS_BASE + "node-1", and a URL with no slash contributes its whole text.
		// Without a URL, the Infinity SIPMS constant is used.
		JMXServiceURL url = JMXAgent.getInstance().getServiceURL();
		if (url != null) {
			scfSessions = ApplianceLicenseConstants.SCF_SESSIONS_BASE
					+ url.toString().substring(url.toString().lastIndexOf('/') + 1).replace('.', '-');
		}
		logger.info("Activation license SCF for concurrent sessions: " + scfSessions);
		
		// Get max. concurrent sessions allowed by licence
		fsmContext.maxSessions = licenseValidator.getSessions(scfSessions);
		// Zero or negative counts fail here; the count also sizes the RTP allocator and the SUA
		// map further down.
		if (fsmContext.maxSessions <= 0) {
			logger.warn("Activation license allows for 0 concurrent sessions");
			return fail(o);
		}
		logger.info("Activation license allows for " + fsmContext.maxSessions + " concurrent sessions");
		
		// Create and open an IPC producer for the session topic
		fsmContext.sessionTopicTracer = new IpcMessageTracer(fsmContext.appConfig.isIpcSessionTopicTrace());
		// The tracer and sequence number generator created here are the same instances later
		// shared with the media stream context and the SUA context.
		fsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();

		try {
			URI ipcUri = new URI(fsmContext.appConfig.getIpcUri());
			IpcMessageSenderFactory f = new IpcMessageSenderFactory();
			IpcMessageSender s = f.getSender(ipcUri, fsmContext.appConfig.getIpcSessionTopic(), fsmContext.appConfig.getIpcSessionTopicClientId());
			fsmContext.sessionTopicSender = s;
			// Any URI whose scheme is not "embedded", including one with no scheme, gets the
			// factory sender wrapped in BufferedIpcMessageSender with the session tracer attached.
			// An "embedded" URI keeps the raw sender, and the tracer is then not attached to it.
			if (!"embedded".equals(ipcUri.getScheme())) {
				BufferedIpcMessageSender bs = new BufferedIpcMessageSender(s, fsmContext.appConfig.getIpcSessionTopicClientId());
				bs.setIpcMessageTracer(fsmContext.sessionTopicTracer);
				fsmContext.sessionTopicSender = bs;
			}
		} catch (URISyntaxException urisx) {
			logger.error("Cannot create an IPC producer for the session topic", urisx);
			return fail(o);
		} catch (IpcException ipcx) {
			logger.error("Cannot create an IPC producer for the session topic", ipcx);
			return fail(o);
		}
		
		try {
			// Opened once here; DeactivateSipmsAction flushes and closes this same sender.
			fsmContext.sessionTopicSender.open();
		} catch (IpcException ipcx) {
			logger.error("Cannot start the IPC producer for the session topic", ipcx);
			return fail(o);
		}

		// Check that the RTP IP address is one of ours
		if (! NetUtility.isMyIpAddress(fsmContext.appConfig.getRtpIp())) {
			logger.error("Cannot use " + fsmContext.appConfig.getRtpIp() + " for RTP; not my IP address");
			return fail(o);
		}
		
		// Get the RTP IP address
		InetAddress rtpInetAddress = null;
		try {
			// Resolved only after the local-address check above has passed.
			rtpInetAddress = InetAddress.getByName(fsmContext.appConfig.getRtpIp());
		} catch (UnknownHostException x) {
			logger.error("Cannot use " + fsmContext.appConfig.getRtpIp() + " for RTP", x);
			return fail(o);
		}
		
		// Create an RTP address allocator
		try {
			// The allocator is sized with twice the licensed session count, so 10 sessions give
			// 20. An IllegalArgumentException thrown while building it fails activation.
			fsmContext.rtpAddressAllocator = new RtpSocketAddressAllocator(rtpInetAddress, fsmContext.appConfig.getRtpPortBase(), fsmContext.maxSessions * 2);
		} catch (IllegalArgumentException x) {
			logger.error("Cannot create RTP helper", x);
			return fail(o);
		}
		
		// Create an IPC context for media streams
		MediaIpcStreamContext msContext = new MediaIpcStreamContext();
		// Media streams publish through the same session-topic sender and sequence generator as
		// the SUAs, so their numbers come from one generator.
		msContext.sessionTopicSender = fsmContext.sessionTopicSender;
		msContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		
		// Take a note of the RTSP local socket address
		fsmContext.rtspSocketAddress = new InetSocketAddress(fsmContext.appConfig.getRtspIp(), fsmContext.appConfig.getRtspPort());
		
		// Create an SDP helper
		fsmContext.sdpHelper = new SipSessionSdpHelper(fsmContext.rtpAddressAllocator, msContext);
		String rtpIp = fsmContext.appConfig.getPublicRtpIp();
		int rtpPortBase = fsmContext.appConfig.getPublicRtpPortBase();
		// The externaliser is enabled only when a public RTP IP is set and the public port base is
		// above zero; a port base of 0 leaves it off even with an IP.
		if (rtpIp != null && rtpPortBase > 0) {
			if (logger.isDebugEnabled()) logger.debug("SDP messages are using RTP IP: " + rtpIp + " and base port: " + rtpPortBase);
			fsmContext.sdpHelper.enableExternaliser(rtpIp, rtpPortBase);
		}
		
		// Check that the SIP IP address is one of ours
		if (! NetUtility.isMyIpAddress(fsmContext.appConfig.getSipIp())) {
			logger.error("Cannot use " + fsmContext.appConfig.getSipIp() + " for SIP; not my IP address");
			return fail(o);
		}
		
		// Create a SIP stack
		Properties sipStackProperties = new Properties();
		// setPathName("gov.nist") below selects the NIST implementation, which
		// DeactivateSipmsAction depends on when it casts the stack to SipStackImpl.
		sipStackProperties.setProperty("javax.sip.STACK_NAME", "SipMediaServer");
		sipStackProperties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "ON");
		sipStackProperties.setProperty("gov.nist.javax.sip.STACK_LOGGER", SipStackLogger.class.getName());
		sipStackProperties.setProperty("gov.nist.javax.sip.SERVER_LOGGER", SipServerLogger.class.getName());
		sipStackProperties.setProperty("gov.nist.javax.sip.PASS_INVITE_NON_2XX_ACK_TO_LISTENER", "false");
		sipStackProperties.setProperty("gov.nist.javax.sip.REENTRANT_LISTENER", "false");
		
		SipFactory sipFactory = SipFactory.getInstance();
		sipFactory.setPathName("gov.nist");
		
		ListeningPoint udpLp = null, tcpLp = null;
		
		try {
			fsmContext.sipStack = sipFactory.createSipStack(sipStackProperties);
		} catch (PeerUnavailableException x) {
			logger.error("Cannot create a SIP stack", x);
			return fail(o);
		}

		// Create a provider with listening points
		try {
			// UDP and TCP listen on the same configured SIP IP and port. The provider is created
			// on the UDP point and then given the TCP point, so one provider serves both
			// transports.
			udpLp = fsmContext.sipStack.createListeningPoint(fsmContext.appConfig.getSipIp(), fsmContext.appConfig.getSipPort(), ListeningPoint.UDP);
			tcpLp = fsmContext.sipStack.createListeningPoint(fsmContext.appConfig.getSipIp(), fsmContext.appConfig.getSipPort(), ListeningPoint.TCP);
		} catch (InvalidArgumentException | TransportNotSupportedException x) {
			logger.error("Cannot use create SIP listening port", x);
			return fail(o);
		}
		
		try {
			fsmContext.sipProvider = fsmContext.sipStack.createSipProvider(udpLp);
		} catch (ObjectInUseException x) {
			logger.error("Cannot use create SIP provider with UDP listening point", x);
			return fail(o);
		}
		
		try {
			fsmContext.sipProvider.addListeningPoint(tcpLp);
		} catch (ObjectInUseException | TransportAlreadySupportedException x) {
			logger.error("Cannot add a TCP listening point to SIP provider", x);
			return fail(o);
		}
		
		try {
			// The listener receives the whole context, so it sees the helpers, maps and timer that
			// are assigned later in this method.
			fsmContext.sipListener = new SipEventListener(fsmContext);
			fsmContext.sipProvider.addSipListener(fsmContext.sipListener);
		} catch (TooManyListenersException x) {
			// ignored
		}

		// Start the SIP stack
		try {
			fsmContext.sipStack.start();
		} catch (SipException sipx) {
			logger.error("Cannot start the SIP stack", sipx);
			return fail(o);
		}

		// Take note of SIP host and address for SIP messages
		String sipHost = null, sipIp = null;
		int sipPort = -1;
		sipIp = fsmContext.appConfig.getPublicSipIp();
		sipPort = fsmContext.appConfig.getPublicSipPort();
		// The public SIP IP and port are used only when the IP is non-null and the port is not
		// negative, and in that case sipHost stays null. Otherwise the local host name goes with
		// the configured SIP IP and port, and the name is dropped if it is
		// "localhost.localdomain". For example, a null public IP falls back to the local pair even
		// when a public port is set.
		if (sipIp == null || sipPort < 0) {
			sipHost = NetUtility.getHostname();
			if (sipHost != null && "localhost.localdomain".equals(sipHost)) sipHost = null;
			sipIp = fsmContext.appConfig.getSipIp();
			sipPort = fsmContext.appConfig.getSipPort();
		}
		if (logger.isDebugEnabled()) logger.debug("SIP messages are using SIP host: " + sipHost + ", IP: " + sipIp + " and port: " +sipPort);
		
		// Create a SIP helper
		try {
			// Built on the provider created above; both the SUA and the RUA contexts hold this
			// helper.
			fsmContext.sipHelper = new SipSessionSipHelper(sipHost, sipIp, sipPort, fsmContext.sipProvider, fsmContext.appConfig.isSipTrace());
		} catch (SipException sipx) {
			logger.error("Cannot create a SIP helper", sipx);
			return fail(o);
		}
		
		// Create a map for SUA objects
		fsmContext.suaMap = new Hashtable<>(fsmContext.maxSessions);
		
		// Create a SUA context object
		fsmContext.suaContext = new SipServiceUAContext();
		fsmContext.suaContext.sessionTopicSender = fsmContext.sessionTopicSender;
		fsmContext.suaContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		fsmContext.suaContext.sipHelper = fsmContext.sipHelper;
		fsmContext.suaContext.sdpHelper = fsmContext.sdpHelper;
		
		fsmContext.suaContext.rtpAddressAllocator = fsmContext.rtpAddressAllocator;
		
		// ruaMap is keyed by each RUA's call ID, and ruaIdList keeps those IDs in binding order.
		fsmContext.ruaMap = new Hashtable<String, SipRegistrationUA>();
		fsmContext.ruaIdList = new LinkedList<String>();
		
		// Create a RUA context object
		fsmContext.ruaContext = new SipRegistrationUAContext();
		fsmContext.ruaContext.sipHelper = fsmContext.sipHelper;
		
		// Create registration UAs for the SIP AoR bindings
		SipAoRBinding[] aorBindings = fsmContext.appConfig.getSipAorBindings();
		if (aorBindings.length > 0) {
			for (SipAoRBinding b : aorBindings) {
				SipRegistrationUA rua = null;
				// Each supported binding type selects its registration UA class. An unsupported
				// type is logged and skipped by continue, so it gets no map entry, no list ID and
				// no credentials.
				switch (b.getType()) {
				case RFC_SIP_USER:
					rua = new SipUserRegistrationUA(fsmContext.ruaContext, b);
					break;
				case DMR_AIS_USER:
				case DMR_AIS_GROUP:
					rua = new AisUserRegistrationUA(fsmContext.ruaContext, b);
					break;
				case P25_ISSI_USER:
				case P25_ISSI_GROUP:
					rua = new IssiUserRegistrationUA(fsmContext.ruaContext, b);
					break;
				default:
					logger.warn("Unsupported SIP AoR binding: " + b.toString());
					continue;
				}
				fsmContext.ruaMap.put(rua.getCallId(), rua);
				fsmContext.ruaIdList.add(rua.getCallId());
				// The binding's credentials go to the SIP helper only after its RUA has been
				// stored.
				fsmContext.sipHelper.addCredentials(b);
			}
		}
		// A separate copy of the ID list, so removing IDs from ruaIdRegisterList leaves ruaIdList
		// unchanged.
		fsmContext.ruaIdRegisterList = new LinkedList<String>(fsmContext.ruaIdList);
		
		// Create a timer for FSM events
		fsmContext.fsmTimer = new FsmTimer();
		
		// Schedule license expiry event
		Date expiryDate = licenseValidator.getLicense().getExpiryDate();
		if (expiryDate != null) {
			// This is the remaining time in ms; an expiry one day ahead gives 86,400,000. A value
			// of zero or less means the validator accepted an already expired license, and
			// activation fails.
			long msToExpire = expiryDate.getTime() - System.currentTimeMillis();
			if (msToExpire <= 0L) {
				logger.error("Expired license passed validation check!?");
				return fail(o);
			}
			logger.info("Scheduling License Expiry Event on " + DateUtility.getSdfISO8601().format(expiryDate));
			// The timer runs a dispatcher for FsmEvent 1029 on this context's FSM after msToExpire
			// ms. The future is kept so that DeactivateSipmsAction can cancel it.
			FsmEventDispatcher licenseEventDispatcher = new FsmEventDispatcher(fsmContext.getFsm(), new FsmEvent(1029));
			fsmContext.licenseEventFuture = fsmContext.fsmTimer.schedule(licenseEventDispatcher, msToExpire, TimeUnit.MILLISECONDS);
		} else {
			// With no expiry date there is no timer, and the null future tells
			// DeactivateSipmsAction there is nothing to cancel.
			fsmContext.licenseEventFuture = null;
		}
		
		if (logger.isDebugEnabled()) logger.debug("SIP Media Server is now active");
		return pass(o);
	}
}
