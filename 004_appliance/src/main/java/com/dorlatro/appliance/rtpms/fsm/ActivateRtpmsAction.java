/*
 * Brings the RTP media server into its active state by building, in a fixed order, everything
 * later actions read from the shared RtpMediaServerFsmContext: the audit notice log, the
 * license-derived session limit, the session-topic IPC sender, one session manager and one reader
 * per configured unicast and multicast SAP, and a timer holding the license expiry event. Each
 * step that cannot complete logs and returns fail(o), and reaching the end returns pass(o). All
 * session managers share one token allocator, sender and sequence-number generator, so the
 * licensed limit and message numbering span every SAP. DeactivateRtpmsAction later closes and
 * clears most of these fields.
 */
package com.dorlatro.appliance.rtpms.fsm;

import com.dorlatro.api.rmm.jmx.RtpMulticastSap;
import com.dorlatro.api.rmm.jmx.RtpUnicastSap;
import com.dorlatro.appliance.audit.log.IpcAuditEventLogger;
import com.dorlatro.appliance.license.ApplianceLicenseConstants;
import com.dorlatro.appliance.license.ApplianceLicenseValidator;
import com.dorlatro.appliance.rtpms.sm.RtpSapReader;
import com.dorlatro.appliance.rtpms.sm.RtpSapReaderContext;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.RtpSessionManagerContext;
import com.dorlatro.appliance.rtpms.sm.avp.AvpRtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.hdap.HdapRtpSessionManager;
import com.dorlatro.appliance.rtpms.sm.omni.OmniRtpSessionManager;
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
import com.dorlatro.protocol.rtp.nio.RtpPacketDatagramPipe;
import com.dorlatro.protocol.rtp.nio.RtpPacketPipe;
import com.dorlatro.util.DateUtility;
import com.dorlatro.util.NetUtility;
import com.dorlatro.util.TokenAllocator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.PatternSyntaxException;

import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ActivateRtpmsAction
extends FsmPassFailAction<Object>
{
   private static Logger logger = LoggerFactory.getLogger(ActivateRtpmsAction.class);

   /**
    * Shared with the other FSM actions, which read the lists, sender, tracer and futures this
    * action stores here.
    */
   private RtpMediaServerFsmContext fsmContext;

   public ActivateRtpmsAction(RtpMediaServerFsmContext fsmContext) {
      this.fsmContext = fsmContext;
   }

   public ActivateRtpmsAction(
      RtpMediaServerFsmContext fsmContext, FsmTransition passTransition, FsmTransition failTransition)
   {
      super(passTransition, failTransition);
      this.fsmContext = fsmContext;
   }

   @Override
   public FsmTransition execute(Object o) {
      if (logger.isDebugEnabled()) logger.debug("Activating RTP Media Server ...");

      // A new IPC audit logger is built on every activation from the current IPC URI, audit topic
      // and client id, so configuration changes take effect on the next activation.
      fsmContext.noticeLogger =
         new IpcAuditEventLogger(
            fsmContext.appConfig.getIpcUri(),
            fsmContext.appConfig.getIpcAuditTopic(),
            fsmContext.appConfig.getIpcAuditTopicClientId());
      fsmContext.noticeLogger.setTraceNotices(fsmContext.appConfig.isIpcAuditTopicTrace());

      // Loggers are cleared before being re-added so that repeated activations do not stack
      // duplicate loggers; the file logger is included only if debug logging is on at this moment.
      fsmContext.noticeLog.removeAllLoggers();
      if (logger.isDebugEnabled()) {
         fsmContext.noticeLog.addLogger(new LogFileAuditEventLogger());
      }
      fsmContext.noticeLog.addLogger(fsmContext.noticeLogger);
      fsmContext.noticeLog.open();
      // An unavailable audit log only produces a warning, and activation carries on without audit
      // events.
      if (!fsmContext.noticeLog.isLogging()) {
         logger.warn("Audit log is not available - audit events will NOT be created");
      }

      // The appliance license is tried first and the configuration-based license only as a
      // fallback; whichever one passes is used below for the session count and the expiry date.
      LicenseValidator licenseValidator = new ApplianceLicenseValidator();
      if (!licenseValidator.isValid()) {
         licenseValidator = new LicenseValidator(fsmContext.appConfig);
         if (!licenseValidator.isValid()) {
            logger.error("Invalid activation license");
            return fail(o);
         }
      }

      // The product session feature applies unless a JMX service URL exists, in which case the
      // feature name is derived from that URL.
      String scfSessions = InfinityProductLicenseConstants.SCF_RTPMS_SESSIONS;
      JMXServiceURL url = JMXAgent.getInstance().getServiceURL();
      if (url != null) {
         // Takes the text after the last '/' of the URL and turns dots into dashes, so a URL
         // ending in "/rtpms.node.1" yields SCF_SESSIONS_BASE followed by "rtpms-node-1".
         scfSessions =
            ApplianceLicenseConstants.SCF_SESSIONS_BASE +
               url.toString().substring(url.toString().lastIndexOf('/')+1).replace('.', '-');
      }
      logger.info("Activation license SCF for concurrent sessions: "+scfSessions);
      // Zero or a negative count fails activation, so a license without this feature cannot start
      // the server.
      int maxSessions = licenseValidator.getSessions(scfSessions);
      if (maxSessions <= 0) {
         logger.warn("Activation license allows for 0 concurrent sessions");
         return fail(o);
      }
      logger.info("Activation license allows for "+maxSessions+" concurrent sessions");

      RtpUnicastSap[] rtpSaps = fsmContext.appConfig.getRtpSaps();
      RtpMulticastSap[] rtpMulticastSaps = fsmContext.appConfig.getRtpMulticastSaps();
      // Activation needs at least one SAP of either kind; one unicast SAP with no multicast SAPs
      // is enough.
      if (rtpSaps.length == 0 && rtpMulticastSaps.length == 0) {
         logger.warn("Configuration does not specify any RTP SAPs");
         return fail(o);
      }

      // Initialize Session IPC Topic machinery.
      fsmContext.sessionTokenAllocator = new TokenAllocator(maxSessions);
      fsmContext.rtpSapReaderList = new LinkedList<RtpSapReader>();
      fsmContext.rtpSessionManagerList = new LinkedList<RtpSessionManager>();
      fsmContext.sessionTopicTracer =
         new IpcMessageTracer(
            fsmContext.appConfig.isIpcSessionTopicTrace());
      fsmContext.sessionTopicSeqNoGenerator = new SessionTopicSeqNoGenerator();
      URI ipcUri;
      try {
         ipcUri = new URI(fsmContext.appConfig.getIpcUri());
         IpcMessageSenderFactory f = new IpcMessageSenderFactory();
         IpcMessageSender s =
            f.getSender(
               ipcUri,
               fsmContext.appConfig.getIpcSessionTopic(),
               fsmContext.appConfig.getIpcSessionTopicClientId());
         fsmContext.sessionTopicSender = s;
         // Only a non-embedded transport gets the buffered wrapper, and the tracer is attached
         // only to that wrapper, so the session-topic trace setting has no effect on an embedded
         // sender.
         if (!"embedded".equals(ipcUri.getScheme())) {
            BufferedIpcMessageSender bs =
               new BufferedIpcMessageSender(
                  s,
                  fsmContext.appConfig.getIpcSessionTopicClientId());
            bs.setIpcMessageTracer(fsmContext.sessionTopicTracer);
            fsmContext.sessionTopicSender = bs;
         }
      }
      catch (URISyntaxException e) {
         logger.error("Cannot create an IPC producer for the session topic", e);
         return fail(o);
      }
      catch (IpcException e) {
         logger.error("Cannot create an IPC producer for the session topic", e);
         return fail(o);
      }
      try {
         // The sender must be open before any session manager is created, because each manager
         // receives this same sender.
         fsmContext.sessionTopicSender.open();
      }
      catch (IpcException e) {
         logger.error("Cannot start the IPC producer for the session topic", e);
         return fail(o);
      }
      
      // Prepare the unicast RTP SAPs.
      for (RtpUnicastSap sap : rtpSaps) {
         if (logger.isDebugEnabled()) {
            logger.debug("Preparing RTP SAP: " + sap.toString());
         }
         // A unicast SAP must bind to an address of this host; the first one that does not fails
         // the whole activation.
         if (!NetUtility.isMyIpAddress(sap.getIpAddress())) {
            logger.error("Cannot use "+sap.getIpAddress()+" for RTP; not my IP address");
            return fail(o);
         }
         List<Integer> portList;
         try {
            // The port regex is expanded into concrete ports; each port becomes its own datagram
            // pipe, so a regex matching three ports gives three pipes for this SAP.
            portList = NetUtility.getPortList(sap.getPortRegex());
         }
         catch (PatternSyntaxException e) {
            logger.error("Invalid RTP port regex: "+sap.getPortRegex(), e);
            return fail(o);
         }

         // Prepare the necessary pipes for the SAP.
         List<RtpPacketPipe> rtpPacketPipeList =
            new ArrayList<RtpPacketPipe>(portList.size());
         for (Integer port : portList) {
            InetSocketAddress isa = new InetSocketAddress(sap.getIpAddress(), port);
            RtpPacketPipe rtpPacketPipe = new RtpPacketDatagramPipe(isa);
            rtpPacketPipeList.add(rtpPacketPipe);
         }

         // Create the session manager for the SAP.
         RtpSessionManagerContext rsmContext = new RtpSessionManagerContext();
         rsmContext.voxTimeout = sap.getVoxTimeout();
         // One token allocator sized to the licensed maximum is shared by every SAP, so the limit
         // caps sessions across all SAPs together rather than per SAP.
         rsmContext.tokenAllocator = fsmContext.sessionTokenAllocator;
         rsmContext.sessionTopicSender = fsmContext.sessionTopicSender;
         rsmContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
         RtpSessionManager rtpSessionManager =
            new AvpRtpSessionManager(rsmContext);
         // AVP is the default manager; only the HYTERA and OMNITRONICS extension types replace it,
         // and any other type keeps the AVP instance.
         switch (sap.getExtensionType()) {
         case HYTERA:
            rtpSessionManager = new HdapRtpSessionManager(rsmContext);
            break;

         case OMNITRONICS:
            rtpSessionManager = new OmniRtpSessionManager(rsmContext);
            break;
         }

         // Create the reader for the SAP.
         RtpSapReaderContext rsrContext = new RtpSapReaderContext();
         rsrContext.rtpPacketPipeList = rtpPacketPipeList;
         rsrContext.rtpSessionManager = rtpSessionManager;
         rsrContext.rtpEventsPt = sap.getEventsPayloadType();
         rsrContext.rtpNamedEventPt = sap.getNamedEventPayloadType();
         rsrContext.rtpToneEventPt = sap.getToneEventPayloadType();
         RtpSapReader rtpSapReader = new RtpSapReader(rsrContext);
         rtpSapReader.setPreProcessing(true);
         
         // Identify the list of session managers (for the appliance)
         // and the list of readers for the session managers.
         fsmContext.rtpSessionManagerList.add(rtpSessionManager);
         fsmContext.rtpSapReaderList.add(rtpSapReader);
      }
      
      // Prepare the multicast RTP SAPs.
      for (RtpMulticastSap sap : rtpMulticastSaps) {
         if (logger.isDebugEnabled()) {
            logger.debug("Preparing RTP multicast SAP: " + sap.toString());
         }
         // The interface is checked by name before any pipe is built, because each multicast pipe
         // below joins the group on that interface.
         if (!NetUtility.isMyNetworkInterface(sap.getNetworkInterfaceName())) {
            logger.error(
               "Cannot use "+sap.getNetworkInterfaceName()+" for RTP; not my network interface");
            return fail(o);
         }
         List<Integer> portList;
         try {
            portList = NetUtility.getPortList(sap.getPortRegex());
         }
         catch (PatternSyntaxException e) {
            logger.error("Invalid RTP port regex: "+sap.getPortRegex(), e);
            return fail(o);
         }

         // Prepare the necessary pipes for the SAP.
         List<RtpPacketPipe> rtpPacketPipeList =
            new ArrayList<RtpPacketPipe>(portList.size());
         for (Integer port : portList) {
            try {
               InetSocketAddress misa = new InetSocketAddress(sap.getIpAddress(), port);
               // Every port of a multicast SAP uses the same group address, so an address that is
               // not multicast fails on the first port.
               if (misa.getAddress().isMulticastAddress()) {
                  // NetworkInterface.getByName can throw SocketException, which is caught below
                  // and fails activation.
                  NetworkInterface mni =
                     NetworkInterface.getByName(sap.getNetworkInterfaceName());
                  RtpPacketPipe rtpPacketPipe = new RtpPacketDatagramPipe(misa, mni);
                  rtpPacketPipeList.add(rtpPacketPipe);
               }
               else {
                  logger.error("Invalid multicast group: "+sap.getIpAddress());
                  return fail(o);
               }
            }
            catch (SocketException e) {
               logger.error("Invalid multicast interface: "+sap.getNetworkInterfaceName(), e);
               return fail(o);
            }
         }
         
         // Create the session manager for the SAP.
         RtpSessionManagerContext rsmContext = new RtpSessionManagerContext();
         rsmContext.voxTimeout = sap.getVoxTimeout();
         rsmContext.tokenAllocator = fsmContext.sessionTokenAllocator;
         rsmContext.sessionTopicSender = fsmContext.sessionTopicSender;
         rsmContext.sessionTopicSeqNoGenerator = fsmContext.sessionTopicSeqNoGenerator;
         RtpSessionManager rtpSessionManager =
            new AvpRtpSessionManager(rsmContext);
         switch (sap.getExtensionType()) {
         case HYTERA:
            rtpSessionManager = new HdapRtpSessionManager(rsmContext);
            break;

         case OMNITRONICS:
            rtpSessionManager = new OmniRtpSessionManager(rsmContext);
            break;
         }

         // Create the reader for the SAP.
         RtpSapReaderContext rsrContext = new RtpSapReaderContext();
         rsrContext.rtpPacketPipeList = rtpPacketPipeList;
         rsrContext.rtpSessionManager = rtpSessionManager;
         rsrContext.rtpEventsPt = sap.getEventsPayloadType();
         rsrContext.rtpNamedEventPt = sap.getNamedEventPayloadType();
         rsrContext.rtpToneEventPt = sap.getToneEventPayloadType();
         RtpSapReader rtpSapReader = new RtpSapReader(rsrContext);
         rtpSapReader.setPreProcessing(true);
         
         // Identify the list of session managers (for the appliance)
         // and the list of readers for the session managers.
         fsmContext.rtpSessionManagerList.add(rtpSessionManager);
         fsmContext.rtpSapReaderList.add(rtpSapReader);
      }
      
      // Start all of the SAP readers in the order they were created.
      for (RtpSapReader rtpSapReader : fsmContext.rtpSapReaderList) {
         try {
            // Readers are opened only after every SAP has been prepared, so a configuration error
            // never leaves a half-built set of open readers; an IOException from any reader fails
            // activation without a log entry.
            rtpSapReader.open();
         }
         catch (IOException e) {
            return fail(o);
         }
      }

      // Create a schedule for one-shot events.
      fsmContext.fsmTimer = new FsmTimer();

      // -------------------------
      // Schedule License Expiry
      // -------------------------
      Date expiryDate = licenseValidator.getLicense().getExpiryDate();
      if (expiryDate != null) {
         // Remaining time in milliseconds, e.g. an expiry two hours ahead gives 7,200,000 ms as
         // the timer delay.
         long msToExpire = (expiryDate.getTime() - System.currentTimeMillis());
         // A license can pass validation yet already be past its expiry date; that case fails
         // rather than scheduling a zero or negative delay.
         if (msToExpire <= 0) {
            logger.error("Expired license passed validation check!?");
            return fail(o);
         }
         logger.info(
            "Scheduling License Expiry Event on "+
            DateUtility.getSdfISO8601().format(expiryDate));
         FsmEventDispatcher licenseEventDispatcher =
            new FsmEventDispatcher(fsmContext.getFsm(), new FsmEvent(1029)); // license expiry event
         // The future is kept so DeactivateRtpmsAction can cancel the expiry event before tearing
         // down.
         fsmContext.licenseEventFuture =
            fsmContext.fsmTimer.schedule(licenseEventDispatcher, msToExpire, TimeUnit.MILLISECONDS);
      }
      else {
         // A license with no expiry date schedules nothing, and the null future makes deactivation
         // skip the cancel step.
         fsmContext.licenseEventFuture = null;
      }

      if (logger.isDebugEnabled()) {
         logger.debug("RTP Media Server is now active");
      }
      
      return pass(o);
   }
}
