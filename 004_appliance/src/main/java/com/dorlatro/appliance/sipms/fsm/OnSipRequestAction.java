/*
 * Handles each incoming SIP request for the media server state machine, either passing it to an
 * existing service or registration user agent or answering it directly. execute first checks that
 * Call-ID and From are present, then looks up a service UA by Call-ID and then by From user id,
 * and forwards any matching non-OPTIONS request to it. Out-of-dialog INVITEs create and register a
 * new service UA, REGISTERs go to a matching ISSI registration UA or get a 404, and OPTIONS are
 * answered with an SDP offer, an ISSI RFSS profile or no body. The SDP offer and the ISSI profile
 * are built once and cached in fields, and rejections for lack of capacity are reported on the
 * session IPC topic.
 */
package com.dorlatro.appliance.sipms.fsm;

import com.dorlatro.api.rmm.jmx.SipAoRBindingType;
import com.dorlatro.appliance.sipms.rua.SipRegistrationUA;
import com.dorlatro.appliance.sipms.rua.issi.IssiUserRegistrationUA;
import com.dorlatro.appliance.sipms.sua.SipServiceType;
import com.dorlatro.appliance.sipms.sua.SipServiceUA;
import com.dorlatro.appliance.sipms.sua.acom.AcomRecordingServiceUA;
import com.dorlatro.appliance.sipms.sua.bib.BibServiceUA;
import com.dorlatro.appliance.sipms.sua.ed137.ED137RecordingServiceUA;
import com.dorlatro.appliance.sipms.sua.issi.IssiRecordingServiceUA;
import com.dorlatro.appliance.sipms.sua.sip.SipRecordingServiceUA;
import com.dorlatro.appliance.sipms.sua.siprec.SiprecRSServiceUA;
import com.dorlatro.fsm.FsmGenericAction;
import com.dorlatro.fsm.FsmTransition;
import com.dorlatro.ipc.topic.session.SessionIpcMessage;
import com.dorlatro.ipc.topic.session.SessionIpcMessageType;
import com.dorlatro.metadata.Participant;
import com.dorlatro.metadata.SessionEndReason;
import com.dorlatro.metadata.SessionMetaData;
import com.dorlatro.metadata.xml.SessionMetaDataXmlUtility;
import com.dorlatro.protocol.ais.sip.header.AisReachHeader;
import com.dorlatro.protocol.issi.body.IssiRfssServiceProfile;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearConfirmedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRClearUserToUserCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedConfirmedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedGroupCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiREncryptedUserToUserCallCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRGroupRoamingCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRPacketDataCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRRfssKnownCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdCallAlertCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdEmergencyAlarmCancelCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdEmergencyAlarmCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdGroupEmergencyCancelCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioCheckCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioDetachCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioInhibitCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUninhibitCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUnitMonitorCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdRadioUnitMonitorEnhancedCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdShortMessageCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdStatusQueryCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRSdStatusUpdateCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRUnitRoamingCapability;
import com.dorlatro.protocol.issi.body.rfss.IssiRVocoderModeCapability;
import com.dorlatro.protocol.issi.sip.address.IssiNumberPlan;
import com.dorlatro.protocol.issi.sip.message.IssiBodyContent;
import com.dorlatro.protocol.issi.sip.message.IssiConditionCode;
import com.dorlatro.util.LogUtility;

import gov.nist.javax.sip.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.sdp.SdpException;
import javax.sdp.SessionDescription;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.AcceptHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ToHeader;
import javax.sip.header.WarningHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;
import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class OnSipRequestAction extends FsmGenericAction<RequestEvent>
{

	/**
	 * Shared by all instances; rejection paths log through LogUtility with the Call-ID as session
	 * key.
	 */
	private static Logger logger = LoggerFactory.getLogger(OnSipRequestAction.class);

	/**
	 * Supplies the SIP helper, the service UA and registration UA maps, the session limit and the
	 * session topic sender used by every branch of execute.
	 */
	private SipMediaServerFsmContext fsmContext;

	/**
	 * When true, new INVITEs and out-of-dialog OPTIONS get 503 Service Unavailable; requests for
	 * existing dialogs are still forwarded.
	 */
	private boolean rejectNewSipSessions;

	/**
	 * Cached SDP offer returned in OPTIONS answers; null until first built or after a failed
	 * build.
	 */
	private SessionDescription sessionDescription;

	/**
	 * Cached ISSI RFSS service profile body returned in OPTIONS answers to ISSI peers.
	 */
	private IssiBodyContent issiBodyContent;

	/**
	 * Publishes a session that was refused before any UA existed: an ANNOUNCEMENT followed by an
	 * END on the session topic, inside a route and sequence opened here and closed at the end.
	 * Both messages carry the start time as timestamp, so the session appears to start and end at
	 * the same instant. If serialising either payload fails the method logs and returns early
	 * without sending further messages.
	 */
	private void notifyRejected(SessionMetaData smd, SessionEndReason endReason)
	{
		fsmContext.sessionTopicSeqNoGenerator.startSequence(smd.getSessionId());
		fsmContext.sessionTopicSender.openRoute(smd.getSessionId());

		SessionIpcMessage ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.ANNOUNCEMENT;
		ipcMsg.sequenceNumber = fsmContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		ipcMsg.sessionId = smd.getSessionId();
		ipcMsg.timeStamp = smd.getStartDateTime().getTime();
		try
		{
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		}
		catch (JAXBException e)
		{
			LogUtility.error(logger, smd.getSessionId(), "Cannot create IPC payload", e);
			return;
		}
		fsmContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());

		// The END payload is the same metadata object with end time equal to start time and zero
		// duration, so a refused session is recorded as lasting 0 ms.
		smd.setEndDateTime(smd.getStartDateTime());
		smd.setDuration(0L);
		smd.setEndReason(endReason);
		for (Participant p : smd.getParticipants())
		{
			// Participants that already have a leave time keep it; only open participants are
			// closed at the session end time.
			if (p.getLeaveDateTime() != null)
			{
				continue;
			}
			p.setLeaveDateTime(smd.getEndDateTime());
			p.setDuration(0L);
		}

		ipcMsg = new SessionIpcMessage();
		ipcMsg.messageType = SessionIpcMessageType.END;
		ipcMsg.sequenceNumber = fsmContext.sessionTopicSeqNoGenerator.getNextSeqNo(smd.getSessionId());
		ipcMsg.sessionId = smd.getSessionId();
		ipcMsg.timeStamp = smd.getStartDateTime().getTime();
		try
		{
			ipcMsg.messagePayload = SessionMetaDataXmlUtility.toXmlBytes(smd);
		}
		catch (JAXBException e)
		{
			LogUtility.error(logger, smd.getSessionId(), "Cannot create IPC payload", e);
			return;
		}
		fsmContext.sessionTopicSender.route(ipcMsg, smd.getSessionId());

		// Route and sequence are closed only after both messages are routed, so the END carries
		// the sequence number right after the ANNOUNCEMENT.
		fsmContext.sessionTopicSender.closeRoute(smd.getSessionId());
		fsmContext.sessionTopicSeqNoGenerator.endSequence(smd.getSessionId());
	}

	/**
	 * Builds the SDP offer on first use and reuses it afterwards. After building, the ports named
	 * in the offer are released right away, so the cached description advertises media in OPTIONS
	 * answers without keeping ports in use. On SdpException the field stays null, the caller sends
	 * 500, and the next call tries again.
	 */
	private SessionDescription getSessionDescription()
	{
		if (sessionDescription == null)
		{
			try
			{
				sessionDescription = fsmContext.sdpHelper.getOfferSessionDescription();

				if (logger.isDebugEnabled())
				{
					logger.debug("Releasing offered RTP port(s)");
				}
				fsmContext.sdpHelper.releaseMediaPorts(sessionDescription);
			}
			catch (SdpException e)
			{
				logger.error("Cannot create an SD offer", e);
				sessionDescription = null;
			}
		}
		return sessionDescription;
	}

	/**
	 * Builds the RFSS service profile once and caches it. Clear unit-to-unit, clear group and
	 * clear confirmed group calls are advertised as supported; the encrypted call types, every
	 * supplementary data service, packet data, unit and group roaming and RFSS-known are
	 * advertised as unsupported, and the vocoder mode capability is built with three true flags.
	 */
	private IssiBodyContent getIssiBodyContent()
	{
		if (issiBodyContent == null)
		{
			issiBodyContent = new IssiBodyContent();
			IssiRfssServiceProfile rfssSp = new IssiRfssServiceProfile(issiBodyContent.getIssiBody());
			rfssSp.setEncryptedUserToUserCallCapability(new IssiREncryptedUserToUserCallCapability(false));
			rfssSp.setClearUserToUserCallCapability(new IssiRClearUserToUserCallCapability(true));
			rfssSp.setEncryptedGroupCallCapability(new IssiREncryptedGroupCallCapability(false));
			rfssSp.setClearGroupCallCapability(new IssiRClearGroupCallCapability(true));
			rfssSp.setEncryptedConfirmedGroupCallCapability(new IssiREncryptedConfirmedGroupCallCapability(false));
			rfssSp.setClearConfirmedGroupCallCapability(new IssiRClearConfirmedGroupCallCapability(true));
			rfssSp.setSdEmergencyAlarmCapability(new IssiRSdEmergencyAlarmCapability(false));
			rfssSp.setSdEmergencyAlarmCancelCapability(new IssiRSdEmergencyAlarmCancelCapability(false));
			rfssSp.setSdGroupEmergencyCancelCapability(new IssiRSdGroupEmergencyCancelCapability(false));
			rfssSp.setSdCallAlertCapability(new IssiRSdCallAlertCapability(false));
			rfssSp.setSdShortMessageCapability(new IssiRSdShortMessageCapability(false));
			rfssSp.setSdStatusQueryCapability(new IssiRSdStatusQueryCapability(false));
			rfssSp.setSdStatusUpdateCapability(new IssiRSdStatusUpdateCapability(false));
			rfssSp.setSdRadioUnitMonitorCapability(new IssiRSdRadioUnitMonitorCapability(false));
			rfssSp.setSdRadioUnitMonitorEnhancedCapability(new IssiRSdRadioUnitMonitorEnhancedCapability(false));
			rfssSp.setSdRadioCheckCapability(new IssiRSdRadioCheckCapability(false));
			rfssSp.setSdRadioDetachCapabilit(new IssiRSdRadioDetachCapability(false));
			rfssSp.setSdRadioInhibitCapability(new IssiRSdRadioInhibitCapability(false));
			rfssSp.setSdRadioUninhibitCapability(new IssiRSdRadioUninhibitCapability(false));
			rfssSp.setPacketDataCapability(new IssiRPacketDataCapability(false));
			rfssSp.setUnitRoamingCapability(new IssiRUnitRoamingCapability(false));
			rfssSp.setGroupRoamingCapability(new IssiRGroupRoamingCapability(false));
			rfssSp.setRfssKnownCapability(new IssiRRfssKnownCapability(false));
			rfssSp.setVocoderModeCapability(new IssiRVocoderModeCapability(true, true, true));
		}
		return issiBodyContent;
	}

	/**
	 * Defaults to accepting new SIP sessions.
	 */
	public OnSipRequestAction(SipMediaServerFsmContext fsmContext)
	{
		this(fsmContext, false);
	}

	public OnSipRequestAction(SipMediaServerFsmContext fsmContext, boolean rejectNewSipSessions)
	{
		this.fsmContext = fsmContext;
		this.rejectNewSipSessions = rejectNewSipSessions;
		sessionDescription = null;
		issiBodyContent = null;
	}

	/**
	 * Takes effect on the next request handled; dialogs already in the UA maps are not affected.
	 */
	public void setRejectNewSipSessions(boolean rejectNewSipSessions)
	{
		this.rejectNewSipSessions = rejectNewSipSessions;
	}

	/**
	 * Dispatches one request and returns null on every path, so the outcome is only the responses
	 * sent and the changes to the UA maps.
	 */
	@Override
	public FsmTransition execute(RequestEvent event)
	{
		Request sipRequest = event.getRequest();
		fsmContext.sipHelper.traceMessage(sipRequest);
		String callId = fsmContext.sipHelper.getCallId(sipRequest);
		// Without Call-ID or From neither UA map can be searched, so the request is refused with
		// 400 before any lookup.
		if (callId == null)
		{
			logger.warn("Ignoring SIP message, 'Call-ID' not present:\n" + sipRequest.toString() + "\n");
			fsmContext.sipHelper.sendResponse(Response.BAD_REQUEST, sipRequest);
			return null;
		}
		String fromId = fsmContext.sipHelper.getFromId(sipRequest);
		if (fromId == null)
		{
			logger.warn("Ignoring SIP message, 'From' not present:\n" + sipRequest.toString() + "\n");
			fsmContext.sipHelper.sendResponse(Response.BAD_REQUEST, sipRequest);
			return null;
		}

		// *************************************************************
		// 1. Try SUA map, this is an in-dialog request
		SipServiceUA sua = fsmContext.suaMap.get(callId);
		// BIB service UAs are stored under the From user id, not the Call-ID, so a new Call-ID
		// from the same BIB peer still reaches its existing UA through this second lookup.
		if (sua == null)
		{
			// If no dialogue for 'CallId', try 'From' User Id
			sua = fsmContext.suaMap.get(fromId);
			// A fresh INVITE that reaches an existing UA by From id gets 100 Trying here, since
			// the UA receives it as an in-dialog request. If the response cannot be sent, the
			// request is dropped without reaching the UA.
			if (sua != null && sipRequest.getMethod().compareTo(Request.INVITE) == 0)
			{
				// INVITE matched by 'From' User Id: send 100 Trying first
				Response sipResponse = fsmContext.sipHelper.sendResponse(Response.TRYING, sipRequest);
				if (sipResponse == null)
				{
					LogUtility.warn(logger, callId, "Cannot send responses - rejecting SIP session");
					return null;
				}
			}
		}
		// OPTIONS is never forwarded to a UA; it falls through to the out-of-dialog OPTIONS branch
		// with sua still set, which skips the reject and capacity checks there.
		if (sua != null && sipRequest.getMethod().compareTo(Request.OPTIONS) != 0)
		{
			// In-dialog: use retrieved SUA
			sua.processRequest(event);
			return null;
		}

		// *************************************************************
		// 2. Out-of-dialog requests
		if (sipRequest.getMethod().compareTo(Request.INVITE) == 0)
		{
			// Because the block above returns for every INVITE with a known UA, sua is null from
			// here on in this branch, and the null check after the service choice depends on that.
			if (rejectNewSipSessions)
			{
				LogUtility.warn(logger, callId,	"Service not available - rejecting SIP session");
				fsmContext.sipHelper.sendResponse(Response.SERVICE_UNAVAILABLE, sipRequest);
				return null;
			}

			// No dialogue for this CallId
			if (fsmContext.suaMap.size() >= fsmContext.maxSessions)
			{
				LogUtility.warn(logger, callId,	"All channels busy - rejecting SIP session");
				fsmContext.sipHelper.sendResponse(Response.BUSY_HERE, sipRequest);

				SessionMetaData smd = fsmContext.sipHelper.getSessionMetaData(sipRequest);
				notifyRejected(smd, SessionEndReason.ALL_BUSY);

				return null;
			}

			// Assign SIP service
			String service = SipServiceType.SIP_RECORDER.value();
			ToHeader toHeader = (ToHeader)sipRequest.getHeader(ToHeader.NAME);
			URI toUri = toHeader.getAddress().getURI();
			if (toUri.isSipURI())
			{
				SipURI sipUri = (SipURI)toUri;
				if (sipUri.getHost() != null && sipUri.getHost().contains("p25dr"))
				{
					service = SipServiceType.ISSI_RECORDER.value();
				}
				else if (sipUri.getUser() != null)
				{
					// Override default service
					service = sipUri.getUser();
				}
			}

			AisReachHeader aisReachHeader = (AisReachHeader)sipRequest.getHeader("Ais-Reach");
			if (aisReachHeader != null)
			{
				service = SipServiceType.AIS_RECORDER.value();
			}

			// Each UA is stored in the map before 100 Trying is sent, so the next request on the
			// same Call-ID, or From id for BIB, finds it in the lookup above.
			if (service.compareTo(SipServiceType.SIPREC_RECORDER.value()) == 0)
			{
				sua = new SiprecRSServiceUA(fsmContext.suaContext, callId);
				fsmContext.suaMap.put(callId, sua);
			}
			else if (service.compareTo(SipServiceType.ED137_RECORDER.value()) == 0)
			{
				sua = new ED137RecordingServiceUA(fsmContext.suaContext, callId, fsmContext.rtspSocketAddress);
				fsmContext.suaMap.put(callId, sua);
			}
			else if (service.compareTo(SipServiceType.BIB_RECORDER.value()) == 0)
			{
				sua = new BibServiceUA(fsmContext.suaContext, fromId);
				fsmContext.suaMap.put(fromId, sua);
			}
			else if (service.compareTo(SipServiceType.ISSI_RECORDER.value()) == 0)
			{
				sua = new IssiRecordingServiceUA(fsmContext.suaContext, callId);
				fsmContext.suaMap.put(callId, sua);
			}
			else if (service.compareTo(SipServiceType.MAX_RECORDER.value()) == 0 ||
				service.compareTo(SipServiceType.ACOM_RECORDER.value()) == 0)
			{
				sua = new AcomRecordingServiceUA(fsmContext.suaContext, callId);
				fsmContext.suaMap.put(callId, sua);
			}
			else if (service.startsWith("LoggerChan"))
			{
				FromHeader fromHeader = (FromHeader) sipRequest.getHeader(FromHeader.NAME);
				URI fromUri = fromHeader.getAddress().getURI();

				if (fromUri.isSipURI())
				{
					SipURI sipUri = (SipURI)fromUri;
					if (sipUri.getUser() != null && sipUri.getUser().startsWith("ZChan"))
					{
						sua = new AcomRecordingServiceUA(fsmContext.suaContext, callId);
						fsmContext.suaMap.put(callId, sua);
					}
				}
			}
			else if (service.startsWith("Channel"))
			{
				FromHeader fromHeader = (FromHeader) sipRequest.getHeader(FromHeader.NAME);
				URI fromUri = fromHeader.getAddress().getURI();

				if (fromUri.isSipURI())
				{
					SipURI sipUri = (SipURI)fromUri;
					if (sipUri.getUser() != null && sipUri.getUser().startsWith("VLG-channel"))
					{
						sua = new AcomRecordingServiceUA(fsmContext.suaContext, callId);
						fsmContext.suaMap.put(callId, sua);
					}
				}
			}
			// Any service string that matched no branch, or a channel branch whose From check
			// failed, ends up with the generic SIP recording UA.
			if (sua == null)
			{
				sua = new SipRecordingServiceUA(fsmContext.suaContext, callId);
				fsmContext.suaMap.put(callId, sua);
			}

			// 100 Trying is sent before the UA sees the INVITE; the UA then produces the final
			// response.
			Response sipResponse = fsmContext.sipHelper.sendResponse(Response.TRYING, sipRequest);
			if (sipResponse == null)
			{
				LogUtility.warn(logger, callId, "Cannot send responses - rejecting SIP session");
				return null;
			}

			sua.processRequest(event);
		}
		else if (sipRequest.getMethod().compareTo(Request.ACK) == 0)
		{
			// We do not have an SUA dialogue, ignore
		}
		else if (sipRequest.getMethod().compareTo(Request.REGISTER) == 0)
		{
			ToHeader toHeader = (ToHeader) sipRequest.getHeader(ToHeader.NAME);

			// First, try existing user registration UA
			String aorPrefix = fsmContext.sipHelper.getUserAtHost(toHeader.getAddress());
			Set<String> cidSet = fsmContext.ruaMap.keySet();
			Iterator<String> cidItr = cidSet.iterator();
			IssiUserRegistrationUA issiRua = null;
			while (cidItr.hasNext())
			{
				String cid = cidItr.next();
				SipRegistrationUA rua = fsmContext.ruaMap.get(cid);
				if (rua.getAorBinding().getAorAddress().startsWith(aorPrefix) &&
					rua instanceof IssiUserRegistrationUA)
				{
					issiRua = (IssiUserRegistrationUA)rua;
					rua.processRequest(event);
					break;
				}
			}
			if (issiRua != null)
			{
				// When a unit registration starts checking or removing its binding, every group
				// registration is told to do the same, so group bindings follow the units they
				// depend on.
				if (issiRua.getAorBinding().getType() == SipAoRBindingType.P25_ISSI_USER)
				{
					// See if we need to update Group binding
					if (issiRua.isCheckingBinding() || issiRua.isRemovingBinding())
					{
						cidItr = cidSet.iterator();
						while (cidItr.hasNext())
						{
							String cid = cidItr.next();
							SipRegistrationUA rua = fsmContext.ruaMap.get(cid);
							if (rua.getAorBinding().getType() == SipAoRBindingType.P25_ISSI_GROUP)
							{
								// The cast assumes every P25_ISSI_GROUP registration UA is an
								// IssiUserRegistrationUA.
								IssiUserRegistrationUA sgRua = (IssiUserRegistrationUA) rua;
								if (issiRua.isCheckingBinding())
								{
									sgRua.checkBinding(true);
								}
								else if (issiRua.isRemovingBinding())
								{
									sgRua.removeBinding(true);
								}
							}
						}
						// Reset Registration list
						fsmContext.ruaIdRegisterList.clear();
						fsmContext.ruaIdRegisterList.addAll(fsmContext.ruaIdList);
					}
				}
				// No response to send
				return null;
			}

			// Not a user registration: reject with 404 and an ISSI condition code

			ServerTransaction sipServerTxn = fsmContext.sipHelper.getServerTransaction(event);
			if (sipServerTxn == null)
			{
				LogUtility.error(logger, callId, "Cannot create SIP transactions");
				// Return generic Server Internal Error
				fsmContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipRequest);
				return null;
			}

			SipURI sipUri = (SipURI)toHeader.getAddress().getURI();
			// The To URI user parameter selects the ISSI condition code sent in the Warning
			// header: TIA_P25_SU gives 34, TIA_P25_SG gives 33, and any other plan gives 45.
			IssiNumberPlan issiNumPlan = IssiNumberPlan.getEnum(sipUri.getUserParam());
			IssiConditionCode issiCondCode = null;
			switch (issiNumPlan)
			{
				case TIA_P25_SU: issiCondCode = new IssiConditionCode(34);	break;
				case TIA_P25_SG: issiCondCode = new IssiConditionCode(33);	break;
				default: issiCondCode = new IssiConditionCode(45);	break;
			}

			// If the Warning header cannot be built, the list stays empty and the 404 is still
			// sent without it.
			List<Header> sipHeaders = new ArrayList<Header>();
			try
			{
				WarningHeader warningHeader = fsmContext.sipHelper.getSipHeaderFactory()
						.createWarningHeader(
							sipRequest.getRequestURI().toString(),
							399,
							issiCondCode.toString());
				sipHeaders.add(warningHeader);
			}
			catch (InvalidArgumentException|ParseException e)
			{
				LogUtility.error(logger, callId, "Cannot create a Warning header", e);
			}

			// A new To tag is generated for the 404, since no dialog exists for this REGISTER.
			fsmContext.sipHelper.sendResponse(Response.NOT_FOUND, sipServerTxn, Utils.getInstance().generateTag(), sipHeaders);
		}
		else if (sipRequest.getMethod().compareTo(Request.OPTIONS) == 0)
		{
			// Out-of-dialog OPTIONS get the same 503 and 486 checks as INVITE, but a busy refusal
			// here is not reported on the session topic.
			boolean inDialogue = sua != null;
			if (!inDialogue)
			{
				if (rejectNewSipSessions)
				{
					fsmContext.sipHelper.sendResponse(Response.SERVICE_UNAVAILABLE, sipRequest);
					return null;
				}

				// No dialogue for this CallId
				if (fsmContext.suaMap.size() >= fsmContext.maxSessions)
				{
					fsmContext.sipHelper.sendResponse(Response.BUSY_HERE, sipRequest);
					return null;
				}
			}

			// Assign SIP service
			String service = SipServiceType.SIP_RECORDER.value();
			ToHeader toHeader = (ToHeader)sipRequest.getHeader(ToHeader.NAME);
			URI toUri = toHeader.getAddress().getURI();
			if (toUri.isSipURI())
			{
				SipURI sipUri = (SipURI)toUri;
				if (sipUri.getUser() != null)
				{
					// Override default service
					service = sipUri.getUser();
				}
			}

			FromHeader fromHeader = (FromHeader)sipRequest.getHeader(FromHeader.NAME);
			URI fromUri = fromHeader.getAddress().getURI();
			if (fromUri.isSipURI())
			{
				SipURI sipUri = (SipURI)fromUri;
				if (sipUri.getUser() != null)
				{
					// A From user starting with "SIP-Heartbeat" selects the MAX recorder even if
					// the To user named another service.
					if (sipUri.getUser().startsWith("SIP-Heartbeat"))
					{
						service = SipServiceType.MAX_RECORDER.value();
					}
				}
			}

			// Starts with the SIP recorder headers; a service string matching no branch below
			// keeps them. Prefix checks let "TIA-P25-RFSSCapability…" map to ISSI and
			// "LoggerChan…" map to ACOM.
			List<Header> sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.SIP_RECORDER);
			if (service.compareTo(SipServiceType.SIPREC_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.SIPREC_RECORDER);
			}
			else if (service.compareTo(SipServiceType.ED137_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.ED137_RECORDER);
			}
			else if (service.compareTo(SipServiceType.BIB_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.BIB_RECORDER);
			}
			else if (service.startsWith("TIA-P25-RFSSCapability") ||
				service.compareTo(SipServiceType.ISSI_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.ISSI_RECORDER);
			}
			else if (service.startsWith("LoggerChan") ||
				service.compareTo(SipServiceType.ACOM_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.ACOM_RECORDER);
			}
			else if (service.compareTo(SipServiceType.MAX_RECORDER.value()) == 0)
			{
				sipHeaders = fsmContext.sipHelper.getAdditionalHeaders(SipServiceType.MAX_RECORDER);
			}

			ServerTransaction sipServerTxn = fsmContext.sipHelper.getServerTransaction(event);
			if (sipServerTxn == null)
			{
				LogUtility.error(logger, callId, "Cannot create SIP transactions");
				// Return generic Server Internal Error
				fsmContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipRequest);
				return null;
			}

			// The To tag of the request is reused when present, so an in-dialog OPTIONS answer
			// keeps the dialog tag; otherwise a new one is generated.
			String toTag = toHeader.getTag();
			if (toTag == null)
			{
				toTag = Utils.getInstance().generateTag();
			}

			boolean acceptsSdp = false;
			boolean acceptsIssiBody = false;
			// Walks every Accept header. An ISSI content subtype ends the loop and clears any SDP
			// match found earlier; other headers set acceptsSdp on a wildcard or an "sdp" subtype.
			@SuppressWarnings("unchecked")
			ListIterator<Header> hItr = (ListIterator<Header>) sipRequest.getHeaders(AcceptHeader.NAME);
			while (hItr.hasNext())
			{
				AcceptHeader acceptHeader = (AcceptHeader)hItr.next();
				if (!acceptsIssiBody)
				{
					acceptsIssiBody = "x-tia-p25-issi".compareTo(acceptHeader.getContentSubType()) ==0;
					if (acceptsIssiBody)
					{
						// We only accept ISSI when body is empty ...
						acceptsIssiBody = sipRequest.getContent() == null;
						// ... at which point, we should send an ISSI body profile back
						acceptsSdp = false;
						break;
					}
				}

				if (!acceptsSdp)
				{
					acceptsSdp = (acceptHeader.allowsAllContentTypes() ||
								 "sdp".compareTo(acceptHeader.getContentSubType()) ==0);
				}

			}
			if (acceptsIssiBody)
			{
				// Respond with the RFSS service profile
				IssiBodyContent issiBody = getIssiBodyContent();
				// getIssiBodyContent builds and caches the profile, so the second call below
				// returns the same object.
				if (issiBody == null)
				{
					// Return generic Server Internal Error
					fsmContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
					return null;
				}

				fsmContext.sipHelper.sendResponse(Response.OK, sipServerTxn, toTag,sipHeaders,
						getIssiBodyContent());
			}
			else if (acceptsSdp)
			{
				// A failed SDP build gives 500 for this OPTIONS only; the next OPTIONS tries to
				// build the offer again.
				SessionDescription offerSd = getSessionDescription();
				if (offerSd == null)
				{
					// Return generic Server Internal Error
					fsmContext.sipHelper.sendResponse(Response.SERVER_INTERNAL_ERROR, sipServerTxn);
					return null;
				}

				fsmContext.sipHelper.sendResponse(Response.OK, sipServerTxn, toTag,sipHeaders,
						offerSd);
			}
			else
			{
				// No acceptable body type was found, so the 200 carries only the selected service
				// headers.
				fsmContext.sipHelper.sendResponse(Response.OK, sipServerTxn, toTag, sipHeaders);
			}
		}
		else
		{
			// Any other method outside a known dialog is logged and answered with 501 Not
			// Implemented.
			LogUtility.warn(logger, callId, "Ignoring SIP message:\n" + sipRequest.toString() + "\n");
			fsmContext.sipHelper.sendResponse(Response.NOT_IMPLEMENTED, sipRequest);
		}

		return null;
	}

}
