/*
 * Brings the VRP media server up by building each service in turn and storing it in the shared
 * VrpMediaServerFsmContext, where the other actions in this package use it. It sets up the audit
 * notice log, checks the license, then creates the session topic sender, the VrpSessionManager,
 * the RTP datagram pipe the manager listens on, and the FsmTimer. A failed check or setup step
 * returns fail(argument) at once, and success returns pass(argument). DeactivateVrpmsAction clears
 * these same context fields, and the schedule actions need the fsmTimer created here.
 */
package com.dorlatro.appliance.vrpms.fsm;

import com.dorlatro.api.rmm.jmx.RadioAnnFleet;
import com.dorlatro.api.rmm.jmx.RadioMpt1343Fleet;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.appliance.vrpms.sm.VrpSessionManager;
import com.dorlatro.appliance.vrpms.sm.VrpSessionManagerContext;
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
import com.dorlatro.protocol.mpt.Mpt1343NumberFactory;
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.vrp.AnnNumberFactory;
import com.dorlatro.protocol.vrp.DmrNumberFactory;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.NetUtility;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivateVrpmsAction
	extends FsmPassFailAction<Object>
{
private static Logger logger = LoggerFactory.getLogger(ActivateVrpmsAction.class);

/**
 * Shared context: the fields written here are read and cleared by the event, timer and deactivate
 * actions.
 */
private VrpMediaServerFsmContext fsmContext;


	public ActivateVrpmsAction(VrpMediaServerFsmContext inFsmContext)
	{
		fsmContext = inFsmContext;
	}

	public ActivateVrpmsAction(VrpMediaServerFsmContext inFsmContext,FsmTransition passTransition,FsmTransition failTransition)
	{
		super(passTransition,failTransition);
		fsmContext = inFsmContext;
	}

	@Override
	public FsmTransition execute(Object argument)
	{
		if (logger.isDebugEnabled()) {
			logger.debug("Activating VRP Media Server ...");
		}

		// Need to set up the audit/notice log first
		fsmContext.noticeLogger
			= new IpcAuditEventLogger(fsmContext.appConfig.getIpcUri(),fsmContext.appConfig.getIpcAuditTopic(),fsmContext.appConfig.getIpcAuditTopicClientId());
		fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());
		// Clearing the loggers first keeps a repeated activation from adding a second IPC logger
		// to the same notice log. The file logger is added only when debug logging is on.
		fsmContext.noticeLog.removeAllLoggers();
		if (logger.isDebugEnabled()) {
			fsmContext.noticeLog.addLogger(new LogFileAuditEventLogger());
		}
		fsmContext.noticeLog.addLogger(fsmContext.noticeLogger);
		fsmContext.noticeLog.open();
		// If the audit log fails to open, the code only logs a warning and activation carries on
		// without audit events.
		if (!fsmContext.noticeLog.isLogging()) {
			logger.warn("Audit log is not available - audit events will NOT be created");
		}

		// Check the activation License
		// Prefer an appliance license, otherwise fall back to the normal license rules.
		LicenseValidator licenseValidator = new ApplianceLicenseValidator();
		// licenseValidator keeps whichever validator passed, so the session count and expiry date
		// below come from that license. Activation fails only when both the appliance license and
		// the configured license are invalid.
		if (!licenseValidator.isValid()) {
			// We couldn't find an appliance activation license, look for one of our liking
			licenseValidator = new LicenseValidator(fsmContext.appConfig);
			if (!licenseValidator.isValid()) {
				logger.error("Invalid activation license");
				return fail(argument);
			}
		}

		// Check the number of concurrent sessions
		String scfSessions = InfinityProductLicenseConstants.SCF_VRPMS_SESSIONS;
		JMXServiceURL url = JMXAgent.getInstance().getServiceURL();
		// Example: a service URL ending in "/vrpms.node1" gives SCF_SESSIONS_BASE followed by
		// "vrpms-node1". With no '/', lastIndexOf returns -1, so the whole URL text is used. With
		// no URL, the default SCF_VRPMS_SESSIONS constant is kept.
		if (url != null) {
			// Derive the SCF from the last path segment of our JMX service URL
			scfSessions = ApplianceLicenseConstants.SCF_SESSIONS_BASE
				+ url.toString().substring(url.toString().lastIndexOf('/')+1).replace('.','-');
		}
		logger.info("Activation license SCF for concurrent sessions: " + scfSessions);

		int maxSessions = licenseValidator.getSessions(scfSessions);
		// A zero or negative session count fails activation.
		if (maxSessions <= 0) {
			logger.warn("Activation license allows for 0 concurrent sessions");
			return fail(argument);
		}
		logger.info("Activation license allows for " + maxSessions + " concurrent sessions");

		// Set up the sender and tracer for outgoing session topic messages

		fsmContext.sessionTopicTracer = new IpcMessageTracer(fsmContext.appConfig.isIpcSessionTopicTrace());
		fsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
		try {
			URI ipcUri = new URI(fsmContext.appConfig.getIpcUri());
			IpcMessageSenderFactory senderFactory = new IpcMessageSenderFactory();
			IpcMessageSender sender = senderFactory.getSender(ipcUri,fsmContext.appConfig.getIpcSessionTopic(),fsmContext.appConfig.getIpcSessionTopicClientId());
			fsmContext.sessionTopicSender = sender;
			// Only a non-embedded scheme wraps the raw sender in a BufferedIpcMessageSender, and
			// only that wrapper gets the tracer. The context then holds the wrapper, so open below
			// and flush and close in DeactivateVrpmsAction act on it.
			if (!"embedded".equals(ipcUri.getScheme())) {
				// Non-embedded channel needs buffering
				BufferedIpcMessageSender bufferedSender
					= new BufferedIpcMessageSender(sender,fsmContext.appConfig.getIpcSessionTopicClientId());
				bufferedSender.setIpcMessageTracer(fsmContext.sessionTopicTracer);
				fsmContext.sessionTopicSender = bufferedSender;
			}
		}
		catch (URISyntaxException e) {
			logger.error("Cannot create an IPC producer for the session topic",e);
			return fail(argument);
		}
		catch (IpcException e) {
			logger.error("Cannot create an IPC producer for the session topic",e);
			return fail(argument);
		}
		try {
			// open is called on whichever sender was stored, once construction has passed both
			// catch blocks.
			fsmContext.sessionTopicSender.open();
		}
		catch (IpcException e) {
			logger.error("Cannot start the IPC producer for the session topic",e);
			return fail(argument);
		}

		// Set up the session manager
		VrpSessionManagerContext vsmContext = new VrpSessionManagerContext();
		vsmContext.maxSessions = maxSessions;
		vsmContext.maxStreams = fsmContext.appConfig.getMaxStreams();
		vsmContext.voxTimeout = fsmContext.appConfig.getVoxTimeout();
		vsmContext.addressType = fsmContext.appConfig.getAddressSchemeType();
		
		// Set up address number factories based on configured address scheme
		vsmContext.mpt1343NumberFactory = null;
		vsmContext.annNumberFactory = null;
		vsmContext.dmrNumberFactory = null;
		switch (vsmContext.addressType) {
		case ANN:
			RadioAnnFleet annFleet = fsmContext.appConfig.getAnnFleet();
			vsmContext.annNumberFactory = new AnnNumberFactory(annFleet.getFpp(),annFleet.getMep());
			logger.info("Using ANN number factory, FPP=" + annFleet.getFpp() + ", MEP=" + annFleet.getMep());
			break;
		case MPT1343:
			vsmContext.mpt1343NumberFactory = new Mpt1343NumberFactory();
			RadioMpt1343Fleet[] fleetList = fsmContext.appConfig.getMpt1343Fleets();
			// Each configured MPT1343 fleet is added to the same factory.
			for (RadioMpt1343Fleet fleet : fleetList) {
				vsmContext.mpt1343NumberFactory
					.addFleet(fleet.getNp(),fleet.getFin(),fleet.getFgn(),fleet.getUnCnt(),fleet.getGnCnt());
			}
			logger.info("Using MPT1343 number factory: " + vsmContext.mpt1343NumberFactory.toString());
			break;
		case DMR:
			vsmContext.dmrNumberFactory = new DmrNumberFactory();
			logger.info("Using DMR number factory");
			break;
		case MPT1327:
			logger.info("Using MPT1327 numbering");
			break;
		case RAW:
			logger.info("Using RAW numbering");
			break;
		default:
			break;
		}
		
		// Pass on the session topic IPC plumbing
		vsmContext.sessionTopicSender = fsmContext.sessionTopicSender;
		vsmContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
		fsmContext.vrpSessionManager = new VrpSessionManager(vsmContext);
		fsmContext.vrpSessionManager.setTraceVrp(fsmContext.appConfig.isVrpTrace());

		// Now set up and open the VRP socket
		if (!NetUtility.isMyIpAddress(fsmContext.appConfig.getVrpIp())) {
			logger.error("Cannot use " + fsmContext.appConfig.getVrpIp() + " for VRP; not my IP address");
			return fail(argument);
		}
		InetSocketAddress socketAddress = new InetSocketAddress(fsmContext.appConfig.getVrpIp(),fsmContext.appConfig.getVrpPort());
		if (logger.isDebugEnabled()) {
			logger.debug("VRP socket: " + socketAddress.toString());
		}
		fsmContext.rtpPacketPipe = new RtpPacketDatagramPipe(socketAddress);
		// The session manager is set as the listener before open, so packets read later from this
		// pipe go to it.
		fsmContext.rtpPacketPipe.setRtpPacketListener(fsmContext.vrpSessionManager);
		try {
			fsmContext.rtpPacketPipe.open();
		}
		catch (IOException e) {
			logger.error("Failed to open VRP socket: " + fsmContext.rtpPacketPipe.getLocalSocketAddress(),e);
			return fail(argument);
		}

		// Start the FSM timer thread pool
		fsmContext.fsmTimer = new FsmTimer();

		// Schedule license expiry timer event
		Date expiryDate = licenseValidator.getLicense().getExpiryDate();
		// Example: an expiry 90,000 ms after now schedules FsmEvent 1029 on the FSM after 90 s. A
		// null expiry means no timer, and licenseEventFuture stays null, so DeactivateVrpmsAction
		// skips cancelling it.
		if (expiryDate != null) {
			long msToExpire = expiryDate.getTime() - System.currentTimeMillis();
			// An expiry at or before now fails activation even though the validator accepted the
			// license.
			if (msToExpire <= 0) {
				logger.error("Expired license passed validation check!?");
				return fail(argument);
			}
			logger.info("Scheduling License Expiry Event on " + DateUtility.getSdfISO8601().format(expiryDate));
			FsmEventDispatcher licenseEventDispatcher
				= new FsmEventDispatcher(fsmContext.getFsm(),new FsmEvent(1029));
			fsmContext.licenseEventFuture
				= fsmContext.fsmTimer.schedule(licenseEventDispatcher,msToExpire,TimeUnit.MILLISECONDS);
		}
		else {
			// Unlimited
			fsmContext.licenseEventFuture = null;
		}

		if (logger.isDebugEnabled()) {
			logger.debug("VRP Media Server is now active");
		}
		return pass(argument);
	}
}
