/*
 * Brings the RTSP media server up by building, in order, every shared object the other actions
 * read from the FSM context, and returns the fail transition at the first step that goes wrong. It
 * opens the audit notice log and validates a license, which supplies the concurrent session limit
 * and an optional expiry time. It then opens the session-topic IPC sender, builds the RTP address
 * allocators and SDP helper, creates the session pool, starts the RTSP stack and binds the RTSP
 * server socket. Later steps read fields set by earlier ones, so the order matters, and
 * DeactivateRtspmsAction releases these same fields.
 */
package com.dorlatro.appliance.rtspms.fsm;

import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.ipc.MediaIpcStreamContext;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.appliance.rtspms.rtsp.RtspRecordingServerContext;
import com.dorlatro.appliance.rtspms.rtsp.RtspRecordingServerFactory;
import com.dorlatro.appliance.rtspms.sdp.RtspSessionSdpHelper;
import com.dorlatro.appliance.rtspms.sm.RtspRecordingSessionPool;
import com.dorlatro.audit.log.LogFileAuditEventLogger;
import com.dorlatro.fsm.FsmActivityExecutor;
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
import com.dorlatro.stream.rtsp.RtspInterleavedChannelAllocator;
import com.dorlatro.stream.rtsp.RtspStack;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.NetUtility;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State machine action that returns pass(argument) only when every activation step succeeds, and
 * fail(argument) otherwise.
 */
class ActivateRtspmsAction extends FsmPassFailAction<Object>
{
	private static Logger logger = LoggerFactory
		.getLogger(ActivateRtspmsAction.class);
		
	/**
	 * Shared context that this action fills in; most of its fields stay null until the matching
	 * step below has run.
	 */
	private RtspMediaServerFsmContext fsmContext = null;
	
	/**
	 * Leaves the pass and fail transitions to the superclass's no-argument constructor.
	 */
	public ActivateRtspmsAction(RtspMediaServerFsmContext fsmContext)
	{
		super();
		this.fsmContext = fsmContext;
	}
	
	public ActivateRtspmsAction(
		RtspMediaServerFsmContext fsmContext,
		FsmTransition passTransition,
		FsmTransition failTransition)
	{
		super(passTransition, failTransition);
		this.fsmContext = fsmContext;
	}
	
	public FsmTransition execute(Object argument)
	{
		if (logger.isDebugEnabled()) logger.debug("Activating RTSP Media Server ...");
		
		// The IPC audit logger is kept in the context as well as being added to the notice log
		// below.
		fsmContext.noticeLogger = new IpcAuditEventLogger(
			fsmContext.appConfig.getIpcUri(), 
			fsmContext.appConfig.getIpcAuditTopic(),
			fsmContext.appConfig.getIpcAuditTopicClientId());
		fsmContext.noticeLogger.setTraceNotices(
			fsmContext.appConfig.isIpcAuditTopicTrace());
		// Clears earlier loggers so a repeated activation does not add a second copy of each
		// logger.
		fsmContext.noticeLog.removeAllLoggers();
		// A local file audit logger is added only while debug logging is on.
		if (logger.isDebugEnabled()) 
			fsmContext.noticeLog.addLogger(new LogFileAuditEventLogger());
		fsmContext.noticeLog.addLogger(fsmContext.noticeLogger);
		fsmContext.noticeLog.open();
		
		// An audit log that will not open is not fatal; activation carries on without audit
		// events.
		if (!fsmContext.noticeLog.isLogging())
			logger.warn("Audit log is not available - audit events will NOT be created");
		
		// check activation license
		
		LicenseValidator licenseValidator = new ApplianceLicenseValidator();
		// The appliance license is tried first and the install license built from appConfig is the
		// fallback; whichever validator passes is the one used below for sessions and expiry.
		if (!licenseValidator.isValid())
		{
			// not a valid appliance license so check to see if this is an
			// install license
			licenseValidator = new LicenseValidator(fsmContext.appConfig);
			if (!licenseValidator.isValid())
			{
				logger.error("Invalid activation license");
				return fail(argument);
			}
		}
		
		// read SCF from license with the JMX URL, if available, or use the
		// default SCF
		
		String scfSessions = InfinityProductLicenseConstants.SCF_RTSPMS_SESSIONS;
		// With a JMX URL, the key becomes the base plus the text after the last '/' with dots
		// turned to dashes, so a URL ending in "/srv.1" adds "srv-1". A URL with no '/' gives
		// lastIndexOf -1, so the whole string is used.
		JMXServiceURL url = JMXAgent.getInstance().getServiceURL();
		if (url != null)
		{
			scfSessions = ApplianceLicenseConstants.SCF_SESSIONS_BASE +
				url.toString().substring(
					url.toString().lastIndexOf('/') + 1).replace('.', '-');
		}
		
		logger.info("Activation license SCF for concurrent sessions: " + 
			scfSessions);
		
		// how many concurrent sessions do we have from the license for this
		// product?
		
		int maxSessions = licenseValidator.getSessions(scfSessions);
		// A count of zero or less fails activation, because the port allocators and the session
		// pool below are sized from it.
		if (maxSessions <= 0)
		{
			logger.warn("Activation license allows for 0 concurrent sessions");
			return fail(argument);
		}
		logger.info("Activation license allows for " + maxSessions + 
			" concurrent sessions");
		
		// schedule license expiry event at the licensed expiry date
		
		fsmContext.fsmTimer = new FsmTimer();
		
		Date expiryDate = licenseValidator.getLicense().getExpiryDate();
		if (expiryDate != null)
		{
			// An expiry one minute ahead gives a delay of 60000 ms; a time already passed fails
			// activation instead of being scheduled.
			long msToExpire = expiryDate.getTime() - System.currentTimeMillis();
			if (msToExpire <= 0)
			{
				logger.error("Expired license passed validation check!?");
				return fail(argument);
			}
			logger.info("Scheduling License Expiry Event on " + 
				DateUtility.getSdfISO8601().format(expiryDate));
			// 1029 is the license expiry event
			FsmEventDispatcher licenseEventDispatcher = new FsmEventDispatcher(
				fsmContext.getFsm(), new FsmEvent(1029));
			// The future is kept so that deactivation can cancel the expiry event; with no expiry
			// date it is set to null, so that cancel is skipped.
			fsmContext.licenseEventFuture = fsmContext.fsmTimer.schedule(
				licenseEventDispatcher, msToExpire, TimeUnit.MILLISECONDS);
		}
		else
			fsmContext.licenseEventFuture = null;
		
		// The activity executor and the FSM timer are later passed to the RTSP server context, so
		// RTSP sessions use them as well.
		fsmContext.fsmActivityExecutor = new FsmActivityExecutor();
		
		fsmContext.sessionTopicTracer = new IpcMessageTracer(
			fsmContext.appConfig.isIpcSessionTopicTrace());
		fsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
		
		try
		{
			// The URI scheme decides below whether the sender gets buffered.
			URI ipcUri = new URI(fsmContext.appConfig.getIpcUri());
			IpcMessageSenderFactory ipcMessageSenderFactory = 
				new IpcMessageSenderFactory();
			IpcMessageSender sender = 
				ipcMessageSenderFactory.getSender(
					ipcUri,
					fsmContext.appConfig.getIpcSessionTopic(), 
					fsmContext.appConfig.getIpcSessionTopicClientId());
			// The raw sender is stored first; for any scheme other than "embedded" it is replaced
			// by the buffered wrapper.
			fsmContext.sessionTopicSender = sender;
			
			// wrap the sender in a buffered sender unless the IPC is embedded
			
			if (!"embedded".equals(ipcUri.getScheme()))
			{
				BufferedIpcMessageSender buffSender = new BufferedIpcMessageSender(
					sender, fsmContext.appConfig.getIpcSessionTopicClientId());
				// The tracer is the one that OnConfigUpdateAction switches on and off at runtime.
				buffSender.setIpcMessageTracer(fsmContext.sessionTopicTracer);
				
				fsmContext.sessionTopicSender = buffSender;
			}
		}
		catch (URISyntaxException e)
		{
			logger.error("Cannot create an IPC producer for the session topic", e);
			return fail(argument);
		}
		catch (IpcException e)
		{
			logger.error("Cannot create an IPC producer for the session topic", e);
			return fail(argument);
		}
		
		try
		{
			// Opens whichever sender the context now holds, buffered or raw.
			fsmContext.sessionTopicSender.open();
		}
		catch (IpcException e)
		{
			logger.error("Cannot start the IPC producer for the session topic", e);
			return fail(argument);
		}
		
		InetAddress rtpInetAddress = null;
		RtpSocketAddressAllocator udpSocketAllocator = null;
		RtpSocketAddressAllocator tcpSocketAllocator = null;
		
		// The RTP address must belong to this host; the check runs before the name is resolved.
		if (!NetUtility.isMyIpAddress(fsmContext.appConfig.getRtpIp()))
		{
			logger.error("Cannot use " + fsmContext.appConfig.getRtpIp() + 
				" for RTP; not my IP address");
			return fail(argument);
		}
		
		try
		{
			rtpInetAddress = InetAddress.getByName(fsmContext.appConfig.getRtpIp());
		}
		catch (UnknownHostException e)
		{
			logger.error("Cannot use " + fsmContext.appConfig.getRtpIp() + 
				" for RTP", e);
			return fail(argument);
		}
		
		try
		{
			// Both allocators use the same address and base port, each sized at two addresses per
			// session, so 10 sessions give 20 each. A constructor rejecting its arguments fails
			// activation.
			udpSocketAllocator = new RtpSocketAddressAllocator(
				rtpInetAddress, 
				fsmContext.appConfig.getRtpPortBase(),
				maxSessions * 2);
			
			tcpSocketAllocator = new RtpSocketAddressAllocator(
				rtpInetAddress, 
				fsmContext.appConfig.getRtpPortBase(),
				maxSessions * 2);
		}
		catch (IllegalArgumentException e)
		{
			logger.error("Cannot create RTP helper", e);
			return fail(argument);
		}
		
		// Gives the SDP helper's stream context the same sender and sequence number generator that
		// the FSM context holds.
		MediaIpcStreamContext msContext = new MediaIpcStreamContext();
		msContext.sessionTopicSender = fsmContext.sessionTopicSender;
		msContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		
		fsmContext.sdpHelper = new RtspSessionSdpHelper(
			udpSocketAllocator,
			tcpSocketAllocator,
			msContext);
		
		// is there an external address that needs to be advertised in RTSP messages
		
		String rtpIp = fsmContext.appConfig.getPublicRtpIp();
		int rtpPortBase;
		// With a public RTP IP set, that address is advertised in place of the local one. A
		// negative public base port falls back to the local base, so -1 with a local base of 5000
		// advertises 5000.
		if (rtpIp != null)
		{
			rtpPortBase = fsmContext.appConfig.getPublicRtpPortBase();
			if (rtpPortBase < 0)
				rtpPortBase = fsmContext.appConfig.getRtpPortBase();
			
			if (logger.isDebugEnabled()) 
				logger.debug("RTSP messages are using RTP IP: " + 
					rtpIp + " and base port: " + rtpPortBase);
			fsmContext.sdpHelper.enableUdpExternaliser(rtpIp, rtpPortBase);
			fsmContext.sdpHelper.enableTcpExternaliser(rtpIp, rtpPortBase);
		}
		
		// create the RTSP session pool
		
		fsmContext.rtspSessionPool = 
			new RtspRecordingSessionPool(maxSessions);
		
		// The RTSP address check comes after the session pool has been created, so the pool
		// already exists when this check fails.
		if (!NetUtility.isMyIpAddress(fsmContext.appConfig.getRtspIp()))
		{
			logger.error("Cannot use " + fsmContext.appConfig.getRtspIp() + 
				" for RTSP; not my IP address");
			return fail(argument);
		}
		
		InetSocketAddress rtspIsa = new InetSocketAddress(
			fsmContext.appConfig.getRtspIp(), 
			fsmContext.appConfig.getRtspPort());
		
		fsmContext.rtspStack = new RtspStack();
		fsmContext.rtspStack.getRtspTracer().setTraceRtsp(
				fsmContext.appConfig.isRtspTrace());
		// The stack is started before the server socket is created, and stopped again if creating
		// the socket fails.
		fsmContext.rtspStack.start();
		try
		{
			// Hands the RTSP server factory the pool, SDP helper, sender, sequence generator,
			// timer and executor from the FSM context, together with a new interleaved channel
			// allocator, so sessions share these objects.
			RtspRecordingServerContext rrsContext = new RtspRecordingServerContext();
			rrsContext.rtspStack = fsmContext.rtspStack;
			rrsContext.rtspSessionPool = fsmContext.rtspSessionPool;
			rrsContext.rtspInterleavedChannelAllocator = new RtspInterleavedChannelAllocator();
			rrsContext.sdpHelper = fsmContext.sdpHelper;
			rrsContext.sessionTopicSender = fsmContext.sessionTopicSender;
			rrsContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
			rrsContext.fsmTimer = fsmContext.fsmTimer;
			rrsContext.fsmActivityExecutor = fsmContext.fsmActivityExecutor;
			
			RtspRecordingServerFactory rtspServerFactory = 
				new RtspRecordingServerFactory(rrsContext);
			// The server socket is kept in the context so that deactivation can close it.
			fsmContext.rtspTcpSocket = 
				fsmContext.rtspStack.createServerSocket(rtspServerFactory, rtspIsa);
		}
		catch (IOException e)
		{
			logger.error("Cannot create RTSP SAP", e);
			fsmContext.rtspStack.stop();
			return fail(argument);
		}
		
		if (logger.isDebugEnabled()) 
			logger.debug("RTSP messages are using RTSP IP: " + fsmContext.appConfig.getRtspIp() +
					" and port: " + fsmContext.appConfig.getRtspPort());
		
		if (logger.isDebugEnabled()) logger.debug("RTSP Media Server is now active");
		
		return pass(argument);
	}
}
